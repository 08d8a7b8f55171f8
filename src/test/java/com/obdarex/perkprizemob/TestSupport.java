package com.obdarex.perkprizemob;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TabWidget;

import com.jalsafen.request.auth.AuthAPIRequestController;
import com.jalsafen.request.util.preferences.PreferenceStore;
import com.jalsafen.util.DeviceInfo;
import com.obdarex.perkprizemob.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh backend and library session per test, sign-in, and waiting on the main looper. */
public final class TestSupport {

	private TestSupport() {
	}

	private static final List<String> answered = new ArrayList<>();

	/** Until the next reset the backend answers this path with this status and body, as a failing server would. */
	public static void answer(String path, int code, String body) {
		HttpServer server = ReflectionHelpers.getStaticField(BackendServer.class, "server");
		if (answered.remove(path)) server.removeContext(path);
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		answered.add(path);
	}

	/** Re-seeds the backend, forgets the library's cached session and device info, and every stand-in fill setting. */
	public static void reset() throws Exception {
		BackendServer.reset();
		HttpServer server = ReflectionHelpers.getStaticField(BackendServer.class, "server");
		answered.forEach(server::removeContext);
		answered.clear();
		Field session = AuthAPIRequestController.class.getDeclaredField("session");
		session.setAccessible(true);
		session.set(AuthAPIRequestController.INSTANCE, null);
		ReflectionHelpers.setField(DeviceInfo.INSTANCE, "cachedDeviceInfo", null);
		System.getProperties().stringPropertyNames().stream()
				.filter(name -> name.startsWith("stubs.")).forEach(System::clearProperty);
	}

	/** Signs the seeded user in as a log-in would: the library's stored session and the app's preferences. */
	public static String signIn(String email) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String token = BackendServer.issueSession(email);
		BackendServer.Session session = BackendServer.session(token);
		PreferenceStore.putString(context, "perk_token", "{\"access_token\":\"" + token + "\",\"refresh_token\":\""
				+ session.refresh + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"expires_at\":" + session.expiresAt + "}");
		Utils.editor.putString("prefAccess_token", token).putString("prefEmailId", email).commit();
		return token;
	}

	/**
	 * Starts MainActivity. Robolectric's TabHost looks its TabWidget up in the activity's window, where the
	 * fragments' tab hosts are not yet attached when they set up their tabs: a spare TabWidget stands there.
	 */
	public static MainActivity startMain(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		TabWidget tabs = new TabWidget(controller.get());
		tabs.setId(android.R.id.tabs);
		((ViewGroup) controller.get().getWindow().getDecorView()).addView(tabs, 0, 0);
		return controller.setup().get();
	}

	/**
	 * Runs the main looper until the condition holds (network answers arrive on it), failing after 20 s. Collects
	 * garbage on each round: the request library holds listeners weakly, and a result must survive a collection.
	 */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			System.gc();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
