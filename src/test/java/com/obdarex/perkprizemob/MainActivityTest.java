package com.obdarex.perkprizemob;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import com.jalsafen.rewardsredemption.RewardsWebViewActivity;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.model.RedeemPerksModel;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	/** Lets the background work a test started (AsyncTasks) finish here, so that none reaches the next test. */
	public static void settle() throws InterruptedException {
		// The cast holds because AsyncTask's THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which
		// exposes the active count and the queue.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both conditions are needed: a task still in the queue has no active thread yet, so
		// checking only the active count could end the wait too early.
		TestSupport.await("background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Hands the activity a new intent with this link, as a tap on the link does while it runs. */
	public static void open(MainActivity main, String link) {
		// callActivityOnNewIntent runs onNewIntent the way the system does for an activity already
		// on top, instead of starting a second MainActivity.
		new Instrumentation().callActivityOnNewIntent(main, link(link));
	}

	public static Intent link(String data) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
	}

	private static void assertSection(MainActivity main, int section) {
		// Runs the main thread's posted work first, so fragment changes made by a click or a link
		// are applied before the check.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup buttons = (ViewGroup) main.findViewById(R.id.main_sections);
		for (int i = 0; i < main.fragments.length; i++) {
			// Exactly one fragment is shown, and its button is the one disabled; this relies on
			// main_sections holding its buttons in the same order as fragments.
			assertEquals("section " + i + " shown", i == section, !main.fragments[i].isHidden());
			assertEquals("button " + i + " enabled", i != section, buttons.getChildAt(i).isEnabled());
		}
	}

	@Test
	public void sectionButtonsSwitchTheShownFragment() {
		MainActivity main = TestSupport.startMain(new Intent());
		assertSection(main, 0);
		int[] buttons = { R.id.main_btnBuyTokens, R.id.main_btnEarnTokens, R.id.main_btnEarnPoints,
				R.id.main_btnSweepstakes, R.id.main_btnRewards };
		// The buttons are listed from the last section to the first, so button i leads to section
		// 4 - i: Buy tokens to 4 and Rewards to 0.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertSection(main, 4 - i);
		}
		// Although selectMenuItem is static, it changes the running activity, as the check after
		// it shows.
		MainActivity.selectMenuItem(3);
		assertSection(main, 3);
	}

	@Test
	public void deepLinksOpenTheirSectionOrPage() {
		String[] pages = { "earnpoints", "sweepstakes:sw-tv", "nosuchpage" };
		// The expected section for each page: earnpoints gives 2, a sweepstakes page with an item
		// id gives 1, and an unknown page falls back to 0.
		int[] sections = { 2, 1, 0 };
		for (int i = 0; i < pages.length; i++) {
			assertSection(TestSupport.startMain(link("perkprizemob://page:" + pages[i])), sections[i]);
		}
		MainActivity main = TestSupport.startMain(new Intent());
		open(main, "perkprizemob://page:buytokens");
		assertSection(main, 4);
		open(main, "perkprizemob://page:earntokens");
		assertSection(main, 3);
		open(main, "perkprizemob://url:https://v2.jalsafen.com/offers?a=1");
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Webview_Activity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://v2.jalsafen.com/offers?a=1", web.getStringExtra("url"));
		// After a url link the web screen has the address that follows url: as its extra, and
		// section 0 is shown again, even though the earntokens link had shown section 3.
		assertSection(main, 0);
	}

	@Test
	public void signedInPointsAreStoredSoRedeemOpensThePage() throws Exception {
		// Set before signIn and startMain, so the balance the screen fetches is 640 points.
		BackendServer.setBalance("ann@example.com", 640, 0);
		TestSupport.signIn("ann@example.com");
		TestSupport.startMain(new Intent());
		// The balance arrives through a background request and is stored as the string 640 under
		// perkAvailableCurrency.
		TestSupport.await("points", () -> "640".equals(Utils.sharedPreferences.getString("perkAvailableCurrency", null)));
		// A single reward costing 600 goes into the static list that RedeemDetailActivity reads,
		// so the 640 stored points are enough and Redeem opens the rewards page rather than the
		// shortfall screen.
		RedeemDetailActivity.mRewardsArray = new ArrayList<>(Arrays.asList(
				new RedeemPerksModel("gc-600", "giftcard", "Card", "", "600", "", "1", "Unlocked", "")));
		RedeemDetailActivity.mRewardsIndex = 0;
		Activity detail = Robolectric.buildActivity(RedeemDetailActivity.class).setup().get();
		detail.findViewById(R.id.redeemButton).performClick();
		assertEquals(RewardsWebViewActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}
}
