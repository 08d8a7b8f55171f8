/*
 * Tests AuthAPIRequestController's session lifecycle, and EnvironmentUtil's switching, against
 * BackendServer, using the session JSON stored under perk_token in PreferenceStore. Each test
 * signs in through TestSupport, acts on the controller singleton and then checks the token three
 * ways: the controller's current session, the stored JSON and BackendServer's session table.
 * Asynchronous outcomes are awaited by polling. The listener appends every refresh result to
 * refreshed, and device lists are copied from BackendServer under its class lock.
 */
package com.jalsafen.request.auth;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;
import com.jalsafen.request.device.DeviceRegistrar;
import com.jalsafen.request.APIRequestFacadeTest;
import com.jalsafen.request.ErrorType;
import com.jalsafen.request.OnRequestFinishedListener;
import com.jalsafen.request.PerkResponse;
import com.jalsafen.request.util.EnvironmentUtil;
import com.jalsafen.request.util.EnvironmentUtil.Environment;
import com.jalsafen.request.util.preferences.PreferenceStore;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(PerkTestRunner.class)
public class AuthAPIRequestControllerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AuthAPIRequestController auth = AuthAPIRequestController.INSTANCE;
	/**
	 * Every refresh result, null included, is added in callback order, so tests can count
	 * callbacks and read each token by index.
	 */
	private final List<AuthenticatedSession> refreshed = new ArrayList<>();
	private final AuthAPIRequestController.OnAuthenticatedSessionRefreshedListener listener = refreshed::add;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	/**
	 * Throws NullPointerException when there is no session, so it is called only after a sign-in
	 * or after storing a valid session.
	 */
	private String token() {
		return auth.getCurrentAuthenticatedSessionDetails(context).getAccessToken();
	}

	/**
	 * Copies the list while holding BackendServer's lock, so callers can inspect the copy after
	 * the lock is released.
	 */
	private List<String> devices() {
		synchronized (BackendServer.class) {
			return new ArrayList<>(BackendServer.user("ann@example.com").devices);
		}
	}

	/** Async and sync refresh take new tokens from the auth stand-in; reset unregisters the device and forgets the session. */
	@Test
	public void refreshAndResetSession() throws Exception {
		String first = TestSupport.signIn("ann@example.com");
		auth.refreshAuthenticationSession(context, listener);
		TestSupport.await("async refresh", () -> !refreshed.isEmpty());
		String second = refreshed.get(0).getAccessToken();
		assertNotEquals(first, second);
		// A refresh replaces the session: the first token no longer exists on the backend, and the
		// second maps to the same user.
		assertNull(BackendServer.session(first));
		assertEquals("ann@example.com", BackendServer.session(second).email);
		assertEquals(second, token());
		// The new token is persisted in perk_token, not only held in memory.
		assertTrue(PreferenceStore.getString(context, "perk_token", "").contains(second));

		// A sync refresh returns the session directly and rotates the token again, which drops the
		// second token on the backend.
		String third = auth.refreshAuthenticationSessionSync(context).getAccessToken();
		assertNotEquals(second, third);
		assertNull(BackendServer.session(second));
		assertEquals(third, token());
		assertFalse(auth.getCurrentAuthenticatedSessionDetails(context).isTokenExpired());

		synchronized (BackendServer.class) {
			BackendServer.user("ann@example.com").devices.add(APIRequestFacadeTest.device());
		}
		auth.resetAuthenticationSession(context);
		assertNull(auth.getCurrentAuthenticatedSessionDetails(context));
		// reset removes the perk_token key entirely rather than storing an empty value.
		assertFalse(PreferenceStore.contains(context, "perk_token"));
		TestSupport.await("device unregistered", () -> devices().isEmpty());
	}

	/** A 401 on a signed request with an expired session refreshes it and retries with the new token. */
	@Test
	public void expiredSessionIsRefreshedOn401() throws Exception {
		String old = TestSupport.signIn("ann@example.com");
		// The token is expired on both sides: on the backend, so that it answers 401, and locally
		// through expires_at 1, so that the controller refreshes instead of failing with
		// UNAUTHORIZED.
		BackendServer.expireToken(old);
		PreferenceStore.putString(context, "perk_token",
				PreferenceStore.getString(context, "perk_token", null).replaceAll("\"expires_at\":\\d+", "\"expires_at\":1"));
		// registerDevice is a signed request; its 401 triggers the refresh, and the retried call
		// registers the device.
		DeviceRegistrar.INSTANCE.registerDevice(context);
		TestSupport.await("device registered after refresh", () -> devices().contains(APIRequestFacadeTest.device()));
		assertNotEquals(old, token());
		assertNotNull(BackendServer.session(token()));
	}

	/**
	 * Registration then log-in: the result reaches a listener that only the request holds (await collects garbage), and the
	 * birth date goes out in plain digits whatever the locale.
	 */
	@Test
	public void registerLogsInAndTellsAListenerNothingElseHolds() throws Exception {
		Locale locale = Locale.getDefault();
		// ar-EG is the default only while the request is built, since that locale can format
		// digits in a non-Latin script; finally restores the previous locale for later tests.
		Locale.setDefault(new Locale("ar", "EG"));
		try {
			RegisterRequest request = new RegisterRequest(context, "cy@example.com", "secret1", "secret1", null,
					new GregorianCalendar(1990, 2, 5).getTime());
			assertTrue(new Gson().toJson(request).contains("\"dob\":\"1990-03-05\""));
		} finally {
			Locale.setDefault(locale);
		}
		List<AuthenticatedSession> sessions = new ArrayList<>();
		auth.registerWithEmail(context, "cy@example.com", "secret1", "secret1", null, null,
				new OnRequestFinishedListener<AuthenticatedSession>() {
					public void onSuccess(AuthenticatedSession session, String message) {
						sessions.add(session);
					}

					public void onFailure(ErrorType error, PerkResponse<AuthenticatedSession> response) {
						fail(error + " " + response);
					}
				});
		TestSupport.await("registered and logged in", () -> !sessions.isEmpty());
		// The session the listener received belongs to the newly registered email on the backend.
		assertEquals("cy@example.com", BackendServer.session(sessions.get(0).getAccessToken()).email);
	}

	/** Stored session: bad JSON, empty value and missing fields count as no session; expiry comes from expires_at; no refresh token. */
	@Test
	public void storedSessionRules() throws Exception {
		// The five cases are malformed JSON, an empty string, a session without refresh_token, one
		// without access_token and one without token_type; each must yield no session.
		String[] bad = {"{not json", "", "{\"access_token\":\"a\",\"token_type\":\"bearer\",\"expires_at\":9}",
				"{\"refresh_token\":\"r\",\"token_type\":\"bearer\"}", "{\"access_token\":\"a\",\"refresh_token\":\"r\"}"};
		for (String json : bad) {
			PreferenceStore.putString(context, "perk_token", json);
			assertNull(json, auth.getCurrentAuthenticatedSessionDetails(context));
		}
		auth.refreshAuthenticationSession(context, listener);
		// With no session, the listener is called before refreshAuthenticationSession returns, so
		// the size is checked without waiting.
		assertEquals("no session: listener gets null at once", 1, refreshed.size());
		assertNull(refreshed.get(0));
		try {
			auth.refreshAuthenticationSessionSync(context);
			fail("sync refresh without a session");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("UNEXPECTED_ERROR"));
		}

		// A session with all three required fields but no expires_at is read back and counts as
		// expired.
		PreferenceStore.putString(context, "perk_token", "{\"access_token\":\"a\",\"refresh_token\":\"r\",\"token_type\":\"bearer\"}");
		assertTrue("no expires_at: expired", auth.getCurrentAuthenticatedSessionDetails(context).isTokenExpired());
		// reset runs before the second value is stored, much as APIRequestFacadeTest nulls the
		// controller's session field after editing perk_token.
		TestSupport.reset();
		// Now in milliseconds plus 60000 sets expiry one minute ahead, so the session reads as
		// live.
		PreferenceStore.putString(context, "perk_token", "{\"access_token\":\"a\",\"refresh_token\":\"r\",\"token_type\":\"bearer\",\"expires_at\":"
				+ (System.currentTimeMillis() + 60000) + "}");
		assertEquals("a", token());
		assertFalse(auth.getCurrentAuthenticatedSessionDetails(context).isTokenExpired());
	}

	/** EnvironmentUtil: a bad stored value falls back to PROD; a switch is stored, tells listeners once and moves the auth client. */
	@Test
	public void environmentSwitch() throws Exception {
		EnvironmentUtil env = EnvironmentUtil.INSTANCE;
		List<Environment> heard = new ArrayList<>();
		EnvironmentUtil.OnEnvironmentSwitchListener switched = heard::add;
		env.addOnEnvironmentSwitchListener(switched);
		try {
			// currentEnvironment is nulled by reflection, so getCurrentEnvironment reads the
			// stored value again instead of returning the one it holds.
			Field current = EnvironmentUtil.class.getDeclaredField("currentEnvironment");
			current.setAccessible(true);
			current.set(env, null);
			PreferenceStore.putString(context, "environment", "STAGING");
			// STAGING is stored, yet PROD comes back, and PROD is written over the stored value.
			assertEquals(Environment.PROD, env.getCurrentEnvironment(context));
			assertEquals("PROD", PreferenceStore.getString(context, "environment", null));
			// Cleared in case the fallback notified listeners, so the next checks count only
			// explicit switches.
			heard.clear();

			env.switchEnvironment(context, Environment.PROD);
			assertTrue("same environment: no one told", heard.isEmpty());
			String token = TestSupport.signIn("ann@example.com");
			env.switchEnvironment(context, Environment.DEV);
			assertEquals("[DEV]", heard.toString());
			assertEquals("DEV", PreferenceStore.getString(context, "environment", null));
			// With DEV active, the refresh fails and the listener gets null. The PROD session is
			// still alive, which shows the request was not sent to the PROD backend.
			auth.refreshAuthenticationSession(context, listener);
			TestSupport.await("dev refresh fails (no dev host here)", () -> !refreshed.isEmpty());
			assertNull(refreshed.get(0));
			assertNotNull("PROD stand-in not asked", BackendServer.session(token));

			env.switchEnvironment(context, Environment.PROD);
			// Back on PROD, the same stored session refreshes normally, giving a second callback
			// with a new token.
			auth.refreshAuthenticationSession(context, listener);
			TestSupport.await("prod refresh", () -> refreshed.size() == 2);
			assertNotEquals(token, refreshed.get(1).getAccessToken());
		} finally {
			// EnvironmentUtil is a singleton, so PROD and the listener list are restored whatever
			// happens; otherwise later tests would inherit DEV and this listener.
			env.switchEnvironment(context, Environment.PROD);
			env.removeOnEnvironmentSwitchListener(switched);
		}
	}
}
