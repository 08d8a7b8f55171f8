/*
 * Tests push messaging end to end. GCM registers and sends its registration id to the backend,
 * seen in BackendServer.pushTokens. GcmBroadcastReceiver forwards a C2DM RECEIVE broadcast to
 * GcmIntentService. The service posts a notification whose content intent opens MainActivity at a
 * deep link built from the message code. The post helper runs the service's onHandleIntent on the
 * test thread and reads notification id 0 from the shadow NotificationManager.
 */
package com.obdarex.perkprizemob.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.MainActivityTest;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PerkTestRunner.class)
public class GcmTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() throws Exception {
		// Lets requests the test started, such as registration, finish here rather than in the
		// next test.
		MainActivityTest.settle();
	}

	/** The signed-in main screen registers for push; a push becomes a notification whose tap opens its section. */
	@Test
	public void mainRegistersForPushAndPushTapOpensCodedSection() throws Exception {
		TestSupport.signIn("ann@example.com");
		TestSupport.startMain(new Intent());
		// Registration runs asynchronously after the main screen starts. The wait ends once the
		// backend holds the id GCM keeps in GCM.regid, and the same id must also be stored in
		// preferences.
		TestSupport.await("push registration", () -> BackendServer.pushTokens().containsValue(GCM.regid));
		assertEquals(GCM.regid, Utils.sharedPreferences.getString(GCM.PROPERTY_REG_ID, ""));

		// The broadcast goes out as the push service would send it: the sender is granted the SEND
		// permission and the intent carries this package as its category.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("URL", "8:").putExtra("alert", "Watch a video").putExtra("contentTitle", "Free tokens")
				.putExtra("notification_id", "n7"));
		// Running the looper delivers the broadcast. The receiver only starts the service, which
		// Robolectric records rather than runs, so handle executes it next.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Notification posted = handle(service);
		assertEquals("Free tokens", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Watch a video", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, posted.defaults);

		// Firing the content intent records an activity start. Code 8 becomes the earntokens page,
		// and the push's notification_id is passed through.
		posted.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("perkprizemob://page:earntokens", tap.getDataString());
		assertEquals("n7", tap.getStringExtra("notification_id"));
		MainActivity opened = TestSupport.startMain(tap);
		// Opened from that link, the main screen shows earn tokens, seen as that section's button
		// being disabled.
		assertFalse(opened.findViewById(R.id.main_btnEarnTokens).isEnabled());
	}

	/** A stored registration id is reused only for the same app version before its expiry; else GCM registers anew. */
	@Test
	public void storedRegistrationReusedUnlessVersionChangedOrExpired() throws Exception {
		int version = Utils.pInfo.versionCode;
		long now = System.currentTimeMillis();
		// Each case is stored version, stored expiry, and whether the old id is reused. Same
		// version with expiry an hour ahead is reused. One version older, or expiry a second ago,
		// registers a new id.
		Object[][] cases = { { version, now + 3600_000L, true }, { version - 1, now + 3600_000L, false },
				{ version, now - 1000L, false } };
		for (Object[] c : cases) {
			// Resetting the backend each round keeps exactly one push token there, so size() == 1
			// means this round's token has arrived.
			BackendServer.reset();
			Utils.editor.putString(GCM.PROPERTY_REG_ID, "old-id").putInt(GCM.PROPERTY_APP_VERSION, (Integer) c[0])
					.putLong(GCM.PROPERTY_ON_SERVER_EXPIRATION_TIME, (Long) c[1]).commit();
			// GCM.init reads the three stored values just written and decides whether to reuse the
			// id or register again.
			GCM.init();
			TestSupport.await("push registration", () -> BackendServer.pushTokens().size() == 1);
			String sent = BackendServer.pushTokens().values().iterator().next();
			assertEquals(c[2], sent.equals("old-id"));
			assertEquals(sent, Utils.sharedPreferences.getString(GCM.PROPERTY_REG_ID, ""));
			if (!(Boolean) c[2]) {
				assertEquals(version, Utils.sharedPreferences.getInt(GCM.PROPERTY_APP_VERSION, 0));
				long expiry = Utils.sharedPreferences.getLong(GCM.PROPERTY_ON_SERVER_EXPIRATION_TIME, 0);
				// After a new registration the expiry is set to now plus 7 days (604,800,000 ms),
				// checked within one minute.
				assertTrue(Math.abs(expiry - now - 7 * 24 * 3600_000L) < 60_000);
			}
		}
	}

	/** Each message code becomes its deep link; code 6 and an empty message post nothing; error types post their text. */
	@Test
	public void messageCodesBecomeDeepLinks() throws Exception {
		// Each entry pairs a url extra with the expected deep link. The number before the colon
		// picks the page; code 7 passes its URL through, and code 1 appends an id only when one
		// follows, so "1:42" gives allbids:42.
		String[][] links = { { "11:", "perkprizemob://page:oneup" }, { "10:", "perkprizemob://page:buytokens" },
				{ "9:", "perkprizemob://page:earnpoints" }, { "8:", "perkprizemob://page:earntokens" },
				{ "7:https://v2.jalsafen.com/offers", "perkprizemob://url:https://v2.jalsafen.com/offers" },
				{ "5:", "perkprizemob://page:sweepstakes" }, { "4:", "perkprizemob://page:rewards" },
				{ "3:", "perkprizemob://page:giftcards" }, { "2:", "perkprizemob://page:mybid" },
				{ "1:42", "perkprizemob://page:allbids:42" }, { "1:", "perkprizemob://page:allbids" } };
		for (String[] link : links) {
			Notification posted = handle(new Intent().putExtra("url", link[0]).putExtra("alert", "hi"));
			// The url extra is the assertion message, so a failure names the code that broke.
			assertEquals(link[0], link[1], shadowOf(posted.contentIntent).getSavedIntent().getDataString());
		}
		for (String silent : new String[] { "6:", "" })
			assertNull(silent, post(new Intent().putExtra("url", silent).putExtra("alert", "hi")));
		String[][] types = { { "send_error", "Send error: " }, { "deleted_messages", "Deleted messages on server: " } };
		for (String[] type : types) {
			// With a message_type and no url, the notification's "notification" extra starts with
			// that type's text.
			Notification posted = handle(new Intent().putExtra("message_type", type[0]));
			assertTrue(shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notification").startsWith(type[1]));
		}
	}

	/** Runs the intent service on the push intent and returns the notification it posted, or null. */
	private Notification post(Intent push) {
		// Cancelling first keeps a notification from an earlier call from answering for this push
		// under id 0.
		notifications.cancelAll();
		// create then a direct onHandleIntent runs the service synchronously on the test thread,
		// so the notification exists when the next line reads it.
		Robolectric.buildIntentService(GcmIntentService.class, push).create().get().onHandleIntent(push);
		return shadowOf(notifications).getNotification(0);
	}

	private Notification handle(Intent push) {
		Notification posted = post(push);
		assertNotNull(posted);
		return posted;
	}
}
