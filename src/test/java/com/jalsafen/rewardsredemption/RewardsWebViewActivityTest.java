/*
 * Drives the rewards redemption page under Robolectric. MainActivity opens it through
 * RewardsRedemptionController, the recorded intent builds RewardsWebViewActivity, and the test
 * then calls the JavaScript bridge that the activity registered on its WebView. Each bridge method
 * is checked for its return value and its effect: device and network JSON, stored points, dialogs
 * and their callbacks, external links and closing the activity. Calls the page would make from its
 * own thread go through onPageThread, and work posted to the main thread is reached by idling the
 * main looper or by awaiting.
 */
package com.jalsafen.rewardsredemption;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalsafen.rewardsredemption.webview.WebAppBridge;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.MainActivityTest;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.aphone.BuildConfig;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class RewardsWebViewActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() throws Exception {
		MainActivityTest.settle();
	}

	private static NetworkInfo network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
		ReflectionHelpers.setField(info, "mTypeName", name); // the shadow leaves the type's name unset
		return info;
	}

	/** Calls the bridge as the page does, on a thread of its own. */
	private static void onPageThread(Runnable call) throws InterruptedException {
		// join waits only for the call itself to return; anything it posts to the main thread
		// still needs idling or awaiting.
		Thread page = new Thread(call);
		page.start();
		page.join();
	}

	@Test
	public void pageLoadsWithTokenAndBridgeServesThePage() throws Exception {
		String token = TestSupport.signIn("ann@example.com");
		MainActivity main = TestSupport.startMain(new Intent());
		RewardsRedemptionController.INSTANCE.openWebPage(main, RewardsRedemptionPageType.POINTS, token);
		// Robolectric records started activities rather than launching them, so the test builds
		// RewardsWebViewActivity from the recorded intent and request code.
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RewardsRedemptionController.REQUEST_CODE_OPEN_REWARDS, opened.requestCode);
		RewardsWebViewActivity web = Robolectric.buildActivity(RewardsWebViewActivity.class, opened.intent).setup().get();
		WebView view = web.getWebView();
		assertEquals("https://v2.jalsafen.com/redemption/main/points?access_token=" + token, shadowOf(view).getLastLoadedUrl());
		// The bridge is looked up under the name the page uses to call it.
		WebAppBridge bridge = (WebAppBridge) shadowOf(view).getJavascriptInterface("androidwebscriptinterface");

		assertTrue(bridge.getDeviceInfo().endsWith(";product_identifier=" + BuildConfig.secretKeys.authProductIdentifier + ";"));
		ConnectivityManager cm = (ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf((TelephonyManager) web.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier One");
		// A mobile network reports the carrier and the type name, Wi-Fi only the type name, and no
		// active network an empty object.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
		assertEquals("{\"carrier\":\"Carrier One\",\"network\":\"MOBILE\"}", bridge.getNetworkInfo());
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
		assertEquals("{\"network\":\"WIFI\"}", bridge.getNetworkInfo());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("{}", bridge.getNetworkInfo());

		bridge.onPointsUpdated(950);
		// The points are stored as the string 950 after the call returns, so the test polls for
		// the value.
		TestSupport.await("points stored", () -> "950".equals(Utils.sharedPreferences.getString("perkAvailableCurrency", null)));

		// An empty title or an empty button text refuses the dialog and returns false.
		assertFalse(bridge.showDialog("", null, "OK", null));
		assertFalse(bridge.showDialog("Done", "Order placed.", "", null));
		// The fourth argument is JavaScript that runs after the positive button is pressed.
		assertTrue(bridge.showDialog("Done", "Order placed.", "OK", "function(){ reload(); }"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Order placed.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's posted work: the dialog closes and the callback is evaluated,
		// wrapped as an immediately called function.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("(function(){ reload(); })();", shadowOf(view).getLastEvaluatedJavascript());
		// The page calls the bridge on a thread of its own: the dialog is still made on the main thread
		onPageThread(() -> bridge.showDialog("Later", "Shipped.", "OK", null));
		// Awaited because the dialog is posted to the main thread, and it must be a new dialog
		// rather than the earlier one.
		TestSupport.await("dialog from the page's thread", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		assertFalse(bridge.openLinkExt(""));
		assertTrue(bridge.openLinkExt("https://example.com/help"));
		Intent link = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/help", link.getDataString());
		// With checkActivities(true), Robolectric's startActivity throws when no activity resolves
		// the intent, as a device would.
		shadowOf(web.getApplication()).checkActivities(true);
		onPageThread(() -> bridge.openLinkExt("nosuchscheme:page"));
		shadowOf(Looper.getMainLooper()).idle(); // no app opens it: logged, and the main thread goes on

		assertFalse(bridge.orderPerkPlastik()); // no screen of this app handles it

		// closeWebview reports true and finishes the activity.
		assertTrue(bridge.closeWebview());
		assertTrue(web.isFinishing());
	}
}
