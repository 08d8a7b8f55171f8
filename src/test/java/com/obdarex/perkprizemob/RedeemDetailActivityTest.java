/*
 * Drives RedeemDetailActivity over a static list of three rewards. It moves between them with the
 * next and previous arrows and with horizontal flings, then closes the screen, while the locked
 * banner, the terms and the redeem button follow each reward's fields. The redeem test stores a
 * balance and a token in shared preferences and checks which screen the button opens: the
 * shortfall screen, whose text gives the missing points, or the rewards web page. Taps go through
 * the window's touch dispatch, while flings go straight to the scroll view's touch listener.
 */
package com.obdarex.perkprizemob;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.rewardsredemption.RewardsWebViewActivity;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.model.RedeemPerksModel;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class RedeemDetailActivityTest {

	private RedeemDetailActivity detail;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Reward B differs from A and C by having "0" where they have "1" and a need-more text,
		// and it is shown as locked; B's terms are the text "null" and C's are empty; the costs
		// 500, 2500 and 100 drive the shortfall checks.
		RedeemDetailActivity.mRewardsArray = new ArrayList<>(Arrays.asList(
				new RedeemPerksModel("gc-a", "giftcard", "Card A", "", "500", "About A", "1", "Unlocked", "By email."),
				new RedeemPerksModel("gc-b", "giftcard", "Card B", "", "2500", "About B", "0", "You need 1300 more points", "null"),
				new RedeemPerksModel("gc-c", "giftcard", "Card C", "", "100", "About C", "1", "Unlocked", "")));
		// The static index, set before setup, picks the first reward shown; the activity updates
		// it as the user moves, and the swipe checks read it back.
		RedeemDetailActivity.mRewardsIndex = 0;
		detail = Robolectric.buildActivity(RedeemDetailActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return detail.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A finger tap on the view, delivered through the window as the screen would. */
	private void tap(int id) {
		// Idles the main looper for 100 ms, so the views have a laid-out position before it is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the screen out
		int[] at = new int[2];
		// Down then up, 5 px inside the view's top-left corner, dispatched from the activity so
		// the events pass through the view tree as a real tap does; both share the down time now
		// and an event time 50 ms later.
		detail.findViewById(id).getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			detail.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, action, at[0] + 5, at[1] + 5, 0));
	}

	/** A fast horizontal fling of dx pixels on the details. */
	private void swipe(int dx) {
		View scroll = detail.findViewById(R.id.scrollRedeemDetails);
		View.OnTouchListener listener = shadowOf(scroll).getOnTouchListener();
		long now = SystemClock.uptimeMillis();
		// Three events 20 ms apart: down at x 300, move at 300 + dx/2, up at 300 + dx. With dx =
		// -400 that gives 300, 100 and -100, a leftward fling that moves to the next reward.
		for (int i = 0; i < 3; i++)
			listener.onTouch(scroll, MotionEvent.obtain(now, now + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 300 + dx * i / 2, 400, 0));
	}

	@Test
	public void stepsThroughRewardsWithLockAndTerms() {
		assertEquals("Card A 500 By email.", text(R.id.redeemTitle) + " " + text(R.id.redeemPoints) + " " + text(R.id.redeemTermsDesc));
		assertTrue(shown(R.id.redeemTerms) && shown(R.id.tv_next_rewardsDetails));
		assertFalse(shown(R.id.tv_prev_rewardsDetails) || shown(R.id.lnr_rewardsDetails_locked));

		tap(R.id.tv_next_rewardsDetails);
		assertEquals("Card B", text(R.id.redeemTitle));
		assertTrue(shown(R.id.lnr_rewardsDetails_locked) && shown(R.id.iv_redeemDetailsLocked) && shown(R.id.tv_prev_rewardsDetails));
		assertEquals("You need 1300 more points", text(R.id.tv_rewardsDetails_locked));
		assertFalse(detail.findViewById(R.id.redeemButton).isClickable());
		assertFalse(shown(R.id.redeemTerms) || shown(R.id.redeemTermsDesc)); // terms "null" count as none

		swipe(-400);
		assertEquals("Card C", text(R.id.redeemTitle));
		assertFalse(shown(R.id.tv_next_rewardsDetails) || shown(R.id.redeemTerms) || shown(R.id.lnr_rewardsDetails_locked));
		swipe(-400);
		// A second left fling on the last reward leaves the index at 2, so the list does not wrap
		// around.
		assertEquals(2, RedeemDetailActivity.mRewardsIndex);
		// A rightward fling moves from C back to B, and the previous arrow then goes back to A.
		swipe(400);
		tap(R.id.tv_prev_rewardsDetails);
		assertEquals("Card A", text(R.id.redeemTitle));
		assertTrue(detail.findViewById(R.id.redeemButton).isClickable());
		tap(R.id.tv_close_rewardsDetails);
		assertTrue(detail.isFinishing());
	}

	private Intent redeem(String balance) {
		// commit writes synchronously, so the click below reads the new balance and token.
		Utils.editor.putString("perkAvailableCurrency", balance).putString("prefAccess_token", "tok-1").commit();
		detail.findViewById(R.id.redeemButton).performClick();
		return shadowOf(detail).getNextStartedActivity();
	}

	/** Opens the shortfall screen, checks its Earn more link and returns what it says. */
	private static String shortfall(Intent intent) {
		assertEquals(RedeemCalculateLessActivity.class.getName(), intent.getComponent().getClassName());
		Activity less = Robolectric.buildActivity(RedeemCalculateLessActivity.class, intent).setup().get();
		less.findViewById(R.id.earnMore_button).performClick();
		// Earn more starts a view intent, and only its host is checked.
		assertEquals("ad.apsalar.com", shadowOf(less).getNextStartedActivity().getData().getHost());
		return ((TextView) less.findViewById(R.id.text1)).getText().toString();
	}

	@Test
	public void redeemOpensShortfallOrRedemptionPage() {
		// Card A costs 500, so a stored 320 leaves 500 - 320 = 180 missing.
		assertEquals("You need 180 points more to get this perk.", shortfall(redeem("320")));
		Intent page = redeem("500");
		assertEquals(RewardsWebViewActivity.class.getName(), page.getComponent().getClassName());
		// The redemption page URL carries the stored access token.
		assertEquals("https://v2.jalsafen.com/redemption/main/points?access_token=tok-1", page.getStringExtra("page_url"));
		// an unreadable stored balance counts as none
		assertEquals("You need 500 points more to get this perk.", shortfall(redeem("n/a")));
		// An unreadable balance also shows this toast, and the shortfall above treats it as zero,
		// so all 500 points are missing.
		assertEquals("Error while getting your points, please try again later", ShadowToast.getTextOfLatestToast());
	}
}
