/*
 * Tests request signing, token injection, retries and error mapping. Requests are sent from a
 * Retrofit interface through APIRequestFacade to a local HttpServer on a free port. Each request
 * the server receives is recorded in seen, and its reply is taken in order from script, so a test
 * scripts its answers, makes one request and reads seen from index 0. run clears both lists,
 * starts the request asynchronously and waits on the Result listener's done flag, while sync calls
 * use script directly. Signatures are checked by recomputing HmacSHA256 over the query or body,
 * and device checks read BackendServer under its class lock.
 */
package com.jalsafen.request;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsafen.request.auth.AuthAPIRequestController;
import com.jalsafen.request.auth.annotation.AccessTokenAnnotation;
import com.jalsafen.request.device.DeviceRegistrar;
import com.jalsafen.request.model.Data;
import com.jalsafen.request.util.preferences.PreferenceStore;
import com.jalsafen.util.DeviceInfo;
import com.jalsafen.util.PerkLogger;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.aphone.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** APIRequestFacade, AccessTokenInjector and PerkRequestCall; rules the backend stand-in can't script go to a test double. */
@RunWith(PerkTestRunner.class)
public class APIRequestFacadeTest {

	/**
	 * Passed wherever a real token belongs; the library swaps it for the session's access token,
	 * and with no session the request is stopped before it is sent.
	 */
	private static final String TOKEN_PLACEHOLDER = "___perk___access___token___";

	/**
	 * One method for each HTTP method and token position: query; path plus form field; JSON body
	 * through the annotation's fieldName; path only; and no token at all. item returns Item so the
	 * data rules can be tested on a subclass.
	 */
	interface Api {
		@GET("g") PerkRequest<Data> get(@Query("token") String token, @Query("a") String a);
		@FormUrlEncoded @POST("f/{t}") PerkRequest<Data> form(@Path("t") String t, @Field("access_token") String token, @Field("x") String x);
		@AccessTokenAnnotation(fieldName = "access_token") @POST("j") PerkRequest<Data> json(@Body Map<String, String> body);
		@PUT("p/{t}") PerkRequest<Data> put(@Path("t") String t);
		@DELETE("d") PerkRequest<Data> delete();
		@GET("i") PerkRequest<Item> item();
	}

	/**
	 * Adds nothing to Data, yet emptyAnswers shows that a success without data fails for it while
	 * the same answer succeeds for Data.
	 */
	static class Item extends Data {
	}

	/** One request as the double saw it: method, raw path, raw query, body, Authorization. */
	private final List<String[]> seen = new CopyOnWriteArrayList<>();
	/** Scripted answers: "code" or "code body"; -1 drops the connection; none left -> 200 with data. */
	private final ConcurrentLinkedQueue<String> script = new ConcurrentLinkedQueue<>();
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private Api api;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// A fixed ANDROID_ID, so the device info carries an android_id that device() can extract
		// and BackendServer can be searched for.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Port 0 lets the system pick a free port, which the base URL below reads back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		// The base URL ends in a slash, so Retrofit resolves relative paths such as g and f/{t}
		// under it.
		api = APIRequestFacade.INSTANCE.create("http://127.0.0.1:" + server.getAddress().getPort() + "/").create(Api.class);
	}

	@After
	public void tearDown() {
		// stop(0) waits no time for exchanges still running, so the next test gets a fresh server.
		server.stop(0);
	}

	/**
	 * Records the request, then replies with the next scripted answer. With the queue empty, poll
	 * gives null, String.valueOf turns it into "null" and the code becomes 200 with the default
	 * body. For example, "500" yields {"status":"fail","message":"m500","data":{}}.
	 */
	private void answer(HttpExchange ex) throws java.io.IOException {
		seen.add(new String[]{ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
				new String(ex.getRequestBody().readAllBytes(), UTF_8), ex.getRequestHeaders().getFirst("Authorization")});
		// The limit of 2 keeps spaces inside a scripted body, so "422 {...}" splits into the code
		// and the whole JSON text.
		String[] next = String.valueOf(script.poll()).split(" ", 2);
		int code = next[0].equals("null") ? 200 : Integer.parseInt(next[0]);
		byte[] body = (next.length > 1 ? next[1] : "{\"status\":\"" + (code < 300 ? "success" : "fail")
				+ "\",\"message\":\"m" + code + "\",\"data\":{}}").getBytes(UTF_8);
		// A code of 0 or below sends no status line and only closes the exchange, which the client
		// sees as a dropped connection. For 204, a length of -1 tells HttpServer there is no body.
		if (code > 0) ex.sendResponseHeaders(code, code == 204 ? -1 : body.length);
		// Nothing is written for 204, matching the -1 length declared above.
		if (code > 0 && code != 204) ex.getResponseBody().write(body);
		ex.close();
	}

	/** The device id the signed requests carry (Device-Info is cached once per run, so read it from there). */
	public static String device() {
		// The regex captures everything after android_id= up to the next semicolon, and (?s) lets
		// .* cross line breaks. If the info has no android_id, the whole string comes back
		// unchanged.
		return DeviceInfo.INSTANCE.getDeviceInfo(RuntimeEnvironment.getApplication()).replaceFirst("(?s).*android_id=([^;]*).*", "$1");
	}

	/**
	 * Collects the outcome of one asynchronous request. done is volatile and written last, so the
	 * test thread that sees done as true also sees data, error and response. A null error means
	 * success.
	 */
	static class Result<T> implements OnRequestFinishedListener<T> {
		volatile boolean done;
		T data;
		ErrorType error;
		PerkResponse<T> response;

		public void onSuccess(T data, String message) {
			this.data = data;
			done = true;
		}

		public void onFailure(ErrorType error, PerkResponse<T> response) {
			this.error = error;
			this.response = response;
			done = true;
		}
	}

	private void script(String... answers) {
		// Clearing seen here lets each test read its current request at index 0. Answers left from
		// an earlier script that were never used, such as a trailing 200, are dropped.
		seen.clear();
		script.clear();
		Collections.addAll(script, answers);
	}

	/**
	 * Blocks until either callback fires, because the wait checks only done, so a success and a
	 * failure both end it.
	 */
	private <T> Result<T> run(PerkRequest<T> request, String... answers) throws Exception {
		script(answers);
		Result<T> result = new Result<>();
		request.executeAsync(context, result);
		TestSupport.await("request finished", () -> result.done);
		return result;
	}

	/**
	 * Lowercase hex of HmacSHA256 over content, keyed with the build's API secret key; this is the
	 * form the Authorization header must end with.
	 */
	private static String hmac(String content) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(BuildConfig.secretKeys.apiSecretKey.getBytes(UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(content.getBytes(UTF_8))) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** The form or query value of name, decoded. */
	private static String param(String encoded, String name) throws Exception {
		for (String pair : encoded.split("&")) {
			// Matches the whole name followed by =, so looking up token does not pick up
			// access_token; a name that is absent returns null.
			if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		}
		return null;
	}

	/** Signed over the query (GET) or body, with a fresh timestamp in it. */
	private static void assertSigned(String[] request) throws Exception {
		// Index 0 is the method, 2 the raw query and 3 the body. GET is signed over the query and
		// every other method over the body, each exactly as sent.
		String signed = request[0].equals("GET") ? request[2] : request[3];
		// The header must end with a space and the hex HMAC; the header itself is the failure
		// message.
		assertTrue(request[4], request[4].endsWith(" " + hmac(signed)));
		// A body that starts with { is JSON and carries timestamp as a field; any other text is
		// form or query encoding.
		String stamp = signed.startsWith("{") ? new JsonParser().parse(signed).getAsJsonObject().get("timestamp").getAsString()
				: param(signed, "timestamp");
		// Parsed with an English locale so the day and month names match whatever the default
		// locale is. The result must be within 60000 ms of now, in either direction.
		long sent = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(stamp).getTime();
		assertTrue(stamp, Math.abs(System.currentTimeMillis() - sent) < 60000);
	}

	/** Device registration from the library is signed, stamped and carries the real token to the backend stand-in. */
	@Test
	public void registerDeviceIsSignedForBackend() throws Exception {
		TestSupport.signIn("ann@example.com");
		// registerDevice returns before the backend records the device, so the test polls the
		// user's device list until the device id appears.
		DeviceRegistrar.INSTANCE.registerDevice(context);
		TestSupport.await("device registered", () -> {
			synchronized (BackendServer.class) {
				return BackendServer.user("ann@example.com").devices.contains(device());
			}
		});
	}

	/** GET, form and JSON POST, DELETE are stamped and signed (PUT: registerDeviceIsSignedForBackend); the token placeholder is swapped in query, path, form and JSON body. */
	@Test
	public void signsAndInjectsTokenForEveryMethod() throws Exception {
		// signIn returns the access token that the placeholder is expected to become.
		String token = TestSupport.signIn("ann@example.com");
		// The value b c checks that a space is encoded on the way out and decodes back unchanged.
		run(api.get(TOKEN_PLACEHOLDER, "b c"));
		assertEquals(token, param(seen.get(0)[2], "token"));
		assertEquals("b c", param(seen.get(0)[2], "a"));
		assertSigned(seen.get(0));

		run(api.form(TOKEN_PLACEHOLDER, TOKEN_PLACEHOLDER, "1"));
		// The path placeholder is replaced as well, and the raw path shows the plain token.
		assertEquals("/f/" + token, seen.get(0)[1]);
		// The timestamp is the first form field, ahead of access_token and x.
		assertTrue(seen.get(0)[3], seen.get(0)[3].startsWith("timestamp="));
		assertEquals(token, param(seen.get(0)[3], "access_token"));
		assertEquals("1", param(seen.get(0)[3], "x"));
		assertSigned(seen.get(0));

		// At log level INFO the request is logged, but neither its token nor its signature
		PerkLogger.LogLevel level = PerkLogger.getLogLevel();
		PerkLogger.setLogLevel(PerkLogger.LogLevel.INFO);
		try {
			run(api.form(TOKEN_PLACEHOLDER, TOKEN_PLACEHOLDER, "1"));
		} finally {
			PerkLogger.setLogLevel(level);
		}
		// The signature of the request made at INFO, so the logs can be searched for it.
		String signature = seen.get(0)[4];
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("/f/" + TOKEN_PLACEHOLDER)));
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token) || log.msg.contains(signature)));

		// A token with characters that form encoding reserves reaches the server as it is
		String plain = PreferenceStore.getString(context, "perk_token", null);
		PreferenceStore.putString(context, "perk_token", plain.replace(token, "a+b/c="));
		ReflectionHelpers.setField(AuthAPIRequestController.INSTANCE, "session", null);
		run(api.form(TOKEN_PLACEHOLDER, TOKEN_PLACEHOLDER, "1"));
		// param decodes the value, so this shows that +, / and = were percent-encoded on the wire;
		// a raw + would have decoded to a space.
		assertEquals("a+b/c=", param(seen.get(0)[3], "access_token"));
		// Restores the original session the same way, so the remaining checks use the signed-in
		// token.
		PreferenceStore.putString(context, "perk_token", plain);
		ReflectionHelpers.setField(AuthAPIRequestController.INSTANCE, "session", null);

		// There is no Field parameter here: access_token is added to the JSON body because of the
		// annotation's fieldName.
		Result<Data> json = run(api.json(Collections.singletonMap("name", "n")));
		assertNull(json.error);
		JsonObject body = new JsonParser().parse(seen.get(0)[3]).getAsJsonObject();
		assertEquals("n", body.get("name").getAsString());
		assertEquals(token, body.get("access_token").getAsString());
		assertSigned(seen.get(0));

		// DELETE takes no token argument but is still stamped and signed; assertSigned reads its
		// timestamp from the body.
		run(api.delete());
		assertEquals("DELETE", seen.get(0)[0]);
		assertSigned(seen.get(0));
	}

	/** No session: the injector ends the request before it is sent (sync: HttpStatusException 401; async: retried as a network error). */
	@Test
	public void placeholderWithoutSessionIsNotSent() throws Exception {
		try {
			// executeSync reports failure by throwing. The message names the error type, and the
			// cause carries the 401 status that the injector produced without sending anything.
			api.put(TOKEN_PLACEHOLDER).executeSync(context);
			fail("sent without a session");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("UNEXPECTED_ERROR"));
			assertEquals("HTTP status 401", e.getCause().getMessage());
		}
		// The async path maps the same stop to NETWORK_ERROR. run cleared seen before this
		// attempt, so an empty seen shows it never reached the server.
		assertEquals(ErrorType.NETWORK_ERROR, run(api.get(TOKEN_PLACEHOLDER, "x")).error);
		assertTrue(seen.isEmpty());
	}

	/** 5xx and dropped connections are retried twice, then fail; 4xx other than 401/403 fail at once with the server's message. */
	@Test
	public void retriesAndTheirLimit() throws Exception {
		TestSupport.signIn("ann@example.com");
		// First: no pooled connection to this double yet, so OkHttp adds no silent retry of its own.
		assertEquals(ErrorType.NETWORK_ERROR, run(api.delete(), "-1", "-1", "-1", "200").error);
		assertEquals(3, seen.size());
		// After two 5xx answers the queue is empty, so the third attempt gets the default 200 and
		// the request succeeds.
		assertNull(run(api.delete(), "500", "503").error);
		assertEquals(3, seen.size());
		// All three attempts fail, and the error carries the last status, 502, rather than the
		// first.
		Result<Data> failed = run(api.delete(), "500", "500", "502", "200");
		assertEquals(ErrorType.SERVER_ERROR, failed.error);
		assertEquals(502, failed.error.getResponseCode());
		assertEquals(3, seen.size());
		try {
			// The sync path has the same limit: three 500s give one throw and three requests seen.
			script("500", "500", "500", "200");
			api.delete().executeSync(context);
			fail("sync 5xx limit");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SERVER_ERROR"));
			assertEquals(3, seen.size());
		}
		// A 4xx body is parsed for its message and the request is not retried, so only one request
		// is seen.
		Result<Data> client = run(api.delete(), "422 {\"status\":\"fail\",\"message\":\"Bad input\"}");
		assertEquals(ErrorType.CLIENT_ERROR, client.error);
		assertEquals("Bad input", client.response.getMessage());
		assertEquals(1, seen.size());
	}

	/** 204 succeeds without a body; missing data is fine only for a @NullableData class. */
	@Test
	public void emptyAnswers() throws Exception {
		TestSupport.signIn("ann@example.com");
		// 204 is sent with no body at all, yet the request succeeds with null data.
		Result<Data> noContent = run(api.delete(), "204");
		assertTrue(noContent.error == null && noContent.data == null);
		// A 200 whose JSON has no data field is accepted for Data, which is delivered as null.
		Result<Data> nullable = run(api.delete(), "200 {\"status\":\"success\"}");
		assertTrue(nullable.error == null && nullable.data == null);
		// The same answer fails for Item with UNEXPECTED_ERROR, so Data's acceptance of a missing
		// data field does not carry over to this subclass.
		assertEquals(ErrorType.UNEXPECTED_ERROR, run(api.item(), "200 {\"status\":\"success\"}").error);
	}

	/** 401: a live session fails UNAUTHORIZED; an expired one is refreshed (auth stand-in) and retried (sync). 403 resets the session. */
	@Test
	public void unauthorizedAndForbidden() throws Exception {
		String old = TestSupport.signIn("ann@example.com");
		// The session was just signed in and has not expired, so a 401 is final: one request, no
		// refresh, and the token is kept.
		Result<Data> unauthorized = run(api.put(TOKEN_PLACEHOLDER), "401");
		assertEquals(ErrorType.UNAUTHORIZED, unauthorized.error);
		assertEquals(1, seen.size());
		assertEquals(old, AuthAPIRequestController.INSTANCE.getCurrentAuthenticatedSessionDetails(context).getAccessToken());

		TestSupport.reset();
		old = TestSupport.signIn("ann@example.com");
		// Setting expires_at to 1, one millisecond after the epoch, makes the stored session count
		// as expired.
		PreferenceStore.putString(context, "perk_token",
				PreferenceStore.getString(context, "perk_token", null).replaceAll("\"expires_at\":\\d+", "\"expires_at\":1"));
		// One scripted 401. The retry finds the queue empty and gets 200, so executeSync returns
		// normally.
		script("401");
		api.put(TOKEN_PLACEHOLDER).executeSync(context);
		String fresh = AuthAPIRequestController.INSTANCE.getCurrentAuthenticatedSessionDetails(context).getAccessToken();
		assertTrue(!fresh.equals(old) && BackendServer.session(fresh) != null);
		// The refresh does not pass through the local server: seen[1] is already the retried PUT,
		// now carrying the new token.
		assertEquals("/p/" + old, seen.get(0)[1]);
		assertEquals("/p/" + fresh, seen.get(1)[1]);

		synchronized (BackendServer.class) {
			// The device is added directly, under BackendServer's lock, so the reset that follows
			// the 403 has something to unregister.
			BackendServer.user("ann@example.com").devices.add(device());
		}
		// 403 maps to ACCOUNT_SUSPENDED and clears the local session before run returns.
		// Unregistering the device finishes later, so it is awaited.
		assertEquals(ErrorType.ACCOUNT_SUSPENDED, run(api.delete(), "403").error);
		assertNull(AuthAPIRequestController.INSTANCE.getCurrentAuthenticatedSessionDetails(context));
		TestSupport.await("device unregistered on reset", () -> {
			synchronized (BackendServer.class) {
				return BackendServer.user("ann@example.com").devices.isEmpty();
			}
		});
	}
}
