/*
 * Signs in, opens the earn screen in MainActivity, and waits for the offer-wall SDK's credentials
 * token, which setUp clears first so the wait sees a fresh start. One test checks that the video
 * and offer-wall buttons start the SDK's activities and that the loading dialog is hidden when the
 * sid request fails. The other sets the backend's ad waterfall for the video placement and checks
 * which order starts a video. It also checks that an offer with no fill closes the dialog and that
 * an unknown placement ends in a toast.
 */
package com.obdarex.perkprizemob.fragments;

import android.content.Intent;

import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.application.PerkPrizeMobApplication;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.async.WaterfallAsync;
import com.obdarex.perkprizemob.utils.Utils;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class EarnPointsFragmentTest {
	/**
	 * The placement whose waterfall the backend is set to return.
	 */
	private static final String PLACEMENT = "video_pod_ppm_and_pts";
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.signIn("ann@example.com");
		// A static field: cleared so the wait below sees only this start.
		SponsorPay.credentialsToken = null;
		main = TestSupport.startMain(new Intent());
		main.findViewById(R.id.main_btnEarnPoints).performClick();
		TestSupport.await("offer-wall SDK started", () -> SponsorPay.credentialsToken != null);
		// Drops the intents started so far, so the tests see only what they start.
		shadowOf(main).clearNextStartedActivities();
	}

	/** The sid -> SDK started; watch videos -> waterfall "fyber" first -> rewarded video; offers -> offer wall. */
	@Test
	public void startsRewardedVideoAndOfferWall() throws Exception {
		// The token must be the configured app id, a colon and 32 lowercase hex digits; it is also
		// the failure message.
		assertTrue(SponsorPay.credentialsToken, SponsorPay.credentialsToken.matches("YOUR_FYBER_APP_ID:[0-9a-f]{32}"));
		main.findViewById(R.id.earn_points_play_video_layout).performClick();
		TestSupport.await("rewarded video", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(SponsorPayPublisher.ACTION_BRAND_ENGAGE, shadowOf(main).getNextStartedActivity().getAction());
		// The loading dialog is hidden once the video has started.
		assertFalse(Utils.pdia.isShowing());
		main.findViewById(R.id.earn_points_offerwall_layout).performClick();
		Intent wall = shadowOf(main).getNextStartedActivity();
		assertEquals(SponsorPayPublisher.ACTION_OFFER_WALL, wall.getAction());
		// The offer wall gets the same credentials token.
		assertEquals(SponsorPay.credentialsToken, wall.getStringExtra(SponsorPayPublisher.EXTRA_CREDENTIALS));

		// No sid (the server fails): the loading dialog still goes
		TestSupport.answer("/v1/sid.json", 500, "");
		TestSupport.startMain(new Intent());
		// The dialog shows right after start, before the failed answer arrives.
		assertTrue(Utils.pdia.isShowing());
		TestSupport.await("dialog hidden without a sid", () -> !Utils.pdia.isShowing());
	}

	/** WaterfallAsync for this placement: only "fyber" first starts a video; no fyber offer closes the dialog; errors toast. */
	@Test
	public void waterfallDispatchesByPlacement() throws Exception {
		PerkPrizeMobApplication app = (PerkPrizeMobApplication) RuntimeEnvironment.getApplication();
		// The SDK named "fyber" comes second here, so no video may start.
		BackendServer.setWaterfall(PLACEMENT, "vungle", "fyber");
		main.findViewById(R.id.earn_points_play_video_layout).performClick();
		// The fallback list is kept on the application and mirrors the backend's order.
		TestSupport.await("waterfall", () -> app.getAdSdksFallbackList().equals(Arrays.asList("vungle", "fyber")));
		// An always-true condition runs one round of collection and idling, so pending work
		// finishes before the check.
		TestSupport.await("idle", () -> true);
		// Nothing started: only "fyber" in first place starts a video.
		assertNull(shadowOf(main).getNextStartedActivity());

		BackendServer.setWaterfall(PLACEMENT, "fyber");
		// TestSupport.reset clears every "stubs." property, so this setting lasts for this test
		// only.
		System.setProperty("stubs.fyber.fill", "false");
		main.findViewById(R.id.earn_points_play_video_layout).performClick();
		TestSupport.await("no offers", () -> !Utils.pdia.isShowing());
		// The list now holds the new one-item waterfall.
		assertEquals(Arrays.asList("fyber"), app.getAdSdksFallbackList());
		assertNull(shadowOf(main).getNextStartedActivity());

		// An unknown placement ends in the toast "Unknown placement" and leaves the fallback list
		// as it was.
		new WaterfallAsync(main, "video_pod_none").execute("video_pod_none");
		TestSupport.await("error toast", () -> "Unknown placement".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("fyber"), app.getAdSdksFallbackList());
	}
}
