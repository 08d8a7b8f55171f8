package com.obdarex.perkprizemob;

import android.content.Intent;
import android.widget.TextView;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class AdsActivityTest {
	private static final String PLACEMENT = "video_pod_ppm_and_tkns";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.signIn("ann@example.com");
		Utils.zendDeskLog.clear();
	}

	/** An AdsActivity's waterfall loop goes on after a test's checks: its background work ends here, not in the next test. */
	@After
	public void tearDown() throws Exception {
		MainActivityTest.settle();
	}

	private static int tokens() {
		return BackendServer.user("ann@example.com").tokens;
	}

	/** The seeded waterfall's first network plays; each ad posts the award; five ads end the session. */
	@Test
	public void playsFiveAdsAndAwardsTokensForEach() throws Exception {
		AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).setup().get();
		TestSupport.await("five awards", () -> ads.isFinishing() && tokens() == 40);
		assertEquals("You have successfully completed the video and your tokens will be awarded soon.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ads).getNextStartedActivity());
		Thread.sleep(300);
		assertEquals(40, tokens());
	}

	/** Networks without an ad are passed over in waterfall order; a Vungle ad counts when the activity resumes. */
	@Test
	public void fallsThroughWaterfallAndCountsVungleOnResume() throws Exception {
		BackendServer.setWaterfall(PLACEMENT, "aerserv", "vungle");
		System.setProperty("stubs.aerserv.fill", "false");
		ActivityController<AdsActivity> controller = Robolectric.buildActivity(AdsActivity.class).setup();
		AdsActivity ads = controller.get();
		TestSupport.await("vungle played", () -> ads.isVungleAdCompleted);
		MainActivityTest.settle(); // the log is read once no request writes to it
		assertTrue(Utils.zendDeskLog.stream().anyMatch(line -> line.contains("/v1/sid.json?") && line.contains("&cid=46&")));
		System.clearProperty("stubs.aerserv.fill");
		System.setProperty("stubs.vungle.fill", "false");
		controller.pause().resume();
		assertEquals(1, ads.adImpression);
		assertEquals("You have successfully completed the video and your tokens will be awarded soon.", ShadowToast.getTextOfLatestToast());
		// then four AerServ ads, each awarded by the app (Vungle's reward goes through its own server with the sid)
		TestSupport.await("five ads", () -> ads.isFinishing() && tokens() == 38);
		assertNull(shadowOf(ads).getNextStartedActivity());
	}

	/** A network this screen doesn't show, and Vungle without a sid (the server fails), are passed over too. */
	@Test
	public void passesOverUnknownNetworkAndVungleWithoutSid() throws Exception {
		BackendServer.setWaterfall(PLACEMENT, "othernetwork", "vungle", "aerserv");
		TestSupport.answer("/v1/sid.json", 500, "");
		AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).setup().get();
		TestSupport.await("five AerServ ads", () -> ads.isFinishing() && tokens() == 40);
		MainActivityTest.settle(); // the log is read once no request writes to it
		assertTrue(Utils.zendDeskLog.stream().anyMatch(line -> line.contains("/v1/sid.json?")));
	}

	/** No network has an ad: ten waterfall tries, then the no-video screen. */
	@Test
	public void stopsAfterTenTriesAndTellsNoneWasWatched() throws Exception {
		for (String network : new String[] {"liverail", "aerserv", "vungle"}) System.setProperty("stubs." + network + ".fill", "false");
		AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).setup().get();
		TestSupport.await("stop", ads::isFinishing);
		MainActivityTest.settle(); // the log is read once no request writes to it
		assertEquals(10, Utils.zendDeskLog.stream().filter(line -> line.contains("/v1/waterfall.json?placement=" + PLACEMENT)).count());
		Intent next = shadowOf(ads).getNextStartedActivity();
		assertEquals(AdWatched_Activity.class.getName(), next.getComponent().getClassName());
		AdWatched_Activity watched = Robolectric.buildActivity(AdWatched_Activity.class, next).setup().get();
		assertEquals(watched.getString(R.string.no_video_available), ((TextView) watched.findViewById(R.id.ad_watched_text)).getText().toString());
		assertEquals(30, tokens());
	}

	/** FANActivity's result codes: 7001 (shown and closed) counts and awards, 7004 (error) moves on in the waterfall. */
	@Test
	public void readsAudienceNetworkResults() throws Exception {
		BackendServer.setWaterfall(PLACEMENT, "vungle");
		AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).setup().get();
		TestSupport.await("vungle played", () -> ads.isVungleAdCompleted); // waits for a resume: the loop rests
		ads.isVungleAdCompleted = false;
		assertEquals(7001, fanResult(ads));
		TestSupport.await("award", () -> tokens() == 32 && ads.isVungleAdCompleted);
		assertEquals(1, ads.adImpression);
		assertEquals(1, ads.nAdCount);
		System.setProperty("stubs.audiencenetwork.fill", "false");
		assertEquals(7004, fanResult(ads));
		assertEquals(2, ads.nAdCount);
		assertEquals(1, ads.adImpression);
		assertEquals(32, tokens());
	}

	/** Runs the audience-network ad AdsActivity asks for and hands its result back. */
	private static int fanResult(AdsActivity ads) throws Exception {
		ads.initFanAd();
		Intent request = shadowOf(ads).getNextStartedActivityForResult().intent;
		FANActivity fan = Robolectric.buildActivity(FANActivity.class, request).setup().get();
		TestSupport.await("ad closed", fan::isFinishing);
		int code = shadowOf(fan).getResultCode();
		shadowOf(ads).receiveResult(request, code, null);
		return code;
	}
}
