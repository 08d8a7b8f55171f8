/*
 * Each test starts signed in with an ANDROID_ID set in secure settings and also stored under
 * "device_id". It then starts MainActivity and polls the backend's device list for the seeded
 * user. One test checks that the device is assigned, then unassigned through the log-out menu. The
 * other expires the token first, so that the refused requests log out, and checks that the second
 * refusal, from the log out's own request, does not start the log-in screen again.
 */
package com.obdarex.perkprizemob.async;

import android.content.Intent;
import android.provider.Settings;

import com.obdarex.perkprizemob.LoginActivity;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity assigns the device when signed in; log out unassigns it; a 401 logs out. */
@RunWith(PerkTestRunner.class)
public class UserDeviceTest {
	/**
	 * Used both as the ANDROID_ID setting and the stored id; the backend checks compare against
	 * it.
	 */
	static final String DEVICE = "a1b2c3d4e5f60718";
	/**
	 * The session token from signIn; the second test expires it on the backend.
	 */
	String token;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		token = TestSupport.signIn("ann@example.com");
		// A device with an ANDROID_ID: the Application stores it as "device_id" at start.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		Utils.editor.putString("device_id", DEVICE).commit();
	}

	/**
	 * Shared by both tests: the log-in screen is started and the main screen finishes, the token
	 * is emptied, the email is removed and "logout" is set to "true".
	 */
	static void assertLoginShown(MainActivity main) {
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("", Utils.sharedPreferences.getString("prefAccess_token", ""));
		assertFalse(Utils.sharedPreferences.contains("prefEmailId"));
		assertEquals("true", Utils.sharedPreferences.getString("logout", ""));
	}

	@Test
	public void mainAssignsDeviceAndLogOutMenuUnassignsIt() throws Exception {
		MainActivity main = TestSupport.startMain(new Intent());
		// Assigning is a network request answered on the main looper, so the backend is polled.
		TestSupport.await("device assigned", () -> BackendServer.user("ann@example.com").devices.contains(DEVICE));

		shadowOf(main).clickMenuItem(R.id.menu_logOut);
		assertLoginShown(main);
		TestSupport.await("device unassigned", () -> BackendServer.user("ann@example.com").devices.isEmpty());
	}

	@Test
	public void rejectedTokenBroadcastsInvalidAndLogsOutOnce() throws Exception {
		BackendServer.expireToken(token);
		MainActivity main = TestSupport.startMain(new Intent());
		// peek leaves the intent in place, so assertLoginShown can still take it.
		TestSupport.await("log out", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertLoginShown(main);
		// No device is assigned once the token has been refused.
		assertTrue(BackendServer.user("ann@example.com").devices.isEmpty());
		// The log out's own DELETE is refused too: its second ACTION_INVALID must not log out again.
		TestSupport.await("second ACTION_INVALID", () -> shadowOf(main).getBroadcastIntents().stream()
				.filter(i -> "PERKPRIZEMOB.ACTION_INVALID".equals(i.getAction())).count() >= 2);
		// null: the first log-in intent was taken above, and no second one follows.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
