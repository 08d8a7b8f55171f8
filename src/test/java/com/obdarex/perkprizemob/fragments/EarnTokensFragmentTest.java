/*
 * Drives the earn-tokens section of MainActivity under Robolectric, with the backend and the
 * library session reset before the test. The signed-in main screen is started with
 * TestSupport.startMain and the section button is clicked. Each row click is then checked by the
 * next intent the activity records. One settings refresh is run by hand, and detaching and
 * re-attaching the fragment shows that its refresh Timer is replaced and the old one cancelled.
 */
package com.obdarex.perkprizemob.fragments;

import android.app.FragmentManager;
import android.content.Intent;

import com.obdarex.perkprizemob.AdsActivity;
import com.obdarex.perkprizemob.FANActivity;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.Webview_Activity;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.SettingsAsync;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class EarnTokensFragmentTest {

	@Before
	public void setUp() throws Exception {
		// Re-seeds the backend and clears the library session and every stubs.* property, so
		// nothing from an earlier test changes these results.
		TestSupport.reset();
	}

	/** Each way to earn tokens opens its screen or section; the settings refresh stores ad_sdk. */
	@Test
	public void opensEachWayToEarnTokens() throws Exception {
		String token = TestSupport.signIn("ann@example.com");
		MainActivity main = TestSupport.startMain(new Intent());
		main.findViewById(R.id.main_btnEarnTokens).performClick();
		// Empties the queue of recorded starts, so each getNextStartedActivity below returns only
		// the intent of the row just clicked.
		shadowOf(main).clearNextStartedActivities();

		main.findViewById(R.id.earn_tokens_play_video_layout).performClick();
		assertEquals(AdsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.earn_tokens_offerwall_layout).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Webview_Activity.class.getName(), web.getComponent().getClassName());
		// The offerwall URL is the constant with the access token from signIn appended directly,
		// with no separator added.
		assertEquals(AppConstants.kTrialPayUrl + token, web.getStringExtra("url"));
		assertEquals("TrialPay Offers", web.getStringExtra("title"));
		main.findViewById(R.id.earn_tokens_view_offers_layout).performClick();
		assertEquals(FANActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.earn_tokens_buy_tokens_layout).performClick();
		// Buy tokens starts no screen; the main screen switches sections, seen as its Buy Tokens
		// button turning disabled.
		assertFalse(main.findViewById(R.id.main_btnBuyTokens).isEnabled());

		// the fragment's timer runs SettingsAsync every 30 minutes; one refresh:
		Utils.editor.putString("ad_sdk", "none").commit();
		// Runs one refresh now instead of waiting 30 minutes. Setting ad_sdk to "none" first means
		// only a value written by this refresh can end the wait for "fyber".
		new SettingsAsync().execute();
		TestSupport.await("ad_sdk stored", () -> "fyber".equals(Utils.sharedPreferences.getString("ad_sdk", "")));

		// A recreated view starts a new refresh timer and stops the old one
		FragmentManager manager = main.getFragmentManager();
		EarnTokensFragment fragment = (EarnTokensFragment) manager.getFragments().stream()
				.filter(each -> each instanceof EarnTokensFragment).findFirst().get();
		Timer first = fragment.settingTimer;
		// Detach and attach with commitNow tear down and rebuild the fragment's view
		// synchronously, so the replacement timer exists by the next assertion.
		manager.beginTransaction().detach(fragment).commitNow();
		manager.beginTransaction().attach(fragment).commitNow();
		assertNotSame(first, fragment.settingTimer);
		// Timer.schedule throws IllegalStateException only on a cancelled timer, so this proves
		// the old timer was stopped. The one-day delay keeps the task from ever running during the
		// test.
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			public void run() {
			}
		}, 86400000));
	}
}
