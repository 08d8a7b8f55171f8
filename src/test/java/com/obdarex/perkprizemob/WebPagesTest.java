/*
 * Checks two web screens through Robolectric's ShadowWebView, which records loaded URLs and
 * history without rendering pages. The offers screen loads the URL and title from its intent, and
 * back walks the web view's history before it finishes. The redeem screen builds its URL from a
 * type and an id and sets the signed-in user's token and email as cookies. It loads other links
 * itself and, on a perklogout: link, logs out, finishes with result 4001, opens the log-in screen
 * and has the backend drop the device.
 */
package com.obdarex.perkprizemob;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class WebPagesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** The offers page loads its URL under its title; back steps back through links, then closes. */
	@Test
	public void offersPageLoadsUrlUnderTitleAndBackWalksHistory() {
		// The offers URL is the app's constant prefix plus any suffix.
		String offers = AppConstants.kTrialPayUrl + "abc", link = "https://v2.jalsafen.com/offers/next";
		Webview_Activity activity = Robolectric.buildActivity(Webview_Activity.class, new Intent()
				.putExtra("url", offers).putExtra("title", "Earn tokens")).setup().get();
		WebView web = activity.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(offers, shadow.getLastLoadedUrl());
		assertEquals("Earn tokens", activity.getActionBar().getTitle());
		// History is pushed by hand, first the offers page and then the followed link, so that
		// back has two entries to walk.
		shadow.pushEntryToHistory(offers);
		// false means the web view loads the link itself instead of the screen handling it.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
		shadow.pushEntryToHistory(link);
		// With two entries, back returns to the offers page and keeps the screen open; with one
		// entry left, back finishes it.
		activity.onBackPressed();
		assertEquals(offers, web.getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** The redeem page loads REDEEM_URL/type/id with the user's cookies; its perklogout: link logs out. */
	@Test
	public void redeemPageCarriesCookiesAndPerklogoutLogsOut() throws Exception {
		String token = TestSupport.signIn("ann@example.com");
		// The device id the app stores at start (Robolectric has no ANDROID_ID). A session's earlier requests have
		// fixed it in the Device-Info header before any log out, so the header is fixed here too.
		String device = "device-1";
		Utils.editor.putString("device_id", device).commit();
		Utils.getDeviceInfo();
		// The device is registered on the backend so the log out has a device to unassign, which
		// the last line waits for.
		BackendServer.user("ann@example.com").devices.add(device);
		RedeemWebview activity = Robolectric.buildActivity(RedeemWebview.class, new Intent()
				.putExtra("redeemType", "giftcard").putExtra("redeemID", "gc-amazon-5")).setup().get();
		WebView web = activity.findViewById(R.id.webView);
		String page = AppConstants.REDEEM_URL + "/giftcard/gc-amazon-5";
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		String cookies = CookieManager.getInstance().getCookie(page);
		// The cookie string is passed as the failure message, so a failing run shows what was set.
		assertTrue(cookies, cookies.contains("token=" + token) && cookies.contains("email=ann@example.com"));

		String other = "https://v2.jalsafen.com/redeem/giftcard/gc-target-10";
		// true means the screen handles the link itself; the next line shows that it loads it, and
		// the screen stays open.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other));
		assertEquals(other, shadowOf(web).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "perklogout:"));
		assertTrue(activity.isFinishing());
		assertEquals(4001, shadowOf(activity).getResultCode());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", Utils.sharedPreferences.getString("prefAccess_token", ""));
		// Unassigning is a network request answered on the main looper, so the backend is polled
		// until the device is gone.
		TestSupport.await("device unassigned", () -> !BackendServer.user("ann@example.com").devices.contains(device));
	}
}
