/*
 * Drives LoginActivity through the welcome screen's buttons and checks what each sign-in path
 * leaves behind: the backend user, the session token in the app's shared preferences and in the
 * library's PreferenceStore, the dialogs shown, and the MainActivity intent that is started. The
 * helpers open, type, awaitDialog, awaitMain and assertSession are not private, so other tests in
 * the package can sign in the same way. Each test starts from TestSupport.reset with a fixed
 * ANDROID_ID, so device registration can be checked against DEVICE.
 */
package com.obdarex.perkprizemob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.jalsafen.request.util.preferences.PreferenceStore;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, log in with email, log in with Facebook, each from the launcher's buttons. */
@RunWith(PerkTestRunner.class)
public class LoginActivityTest {
	/**
	 * Written as the device's ANDROID_ID before each test; the email login test then waits for the
	 * backend user's device list to contain this same value.
	 */
	static final String DEVICE = "a1b2c3d4e5f60718";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Stored through Robolectric's content resolver, which is where the app reads
		// Settings.Secure values.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
	}

	/** LoginActivity as the launcher's Sign up / Log in button opens it, with optional intent data (a redirect). */
	public static LoginActivity open(boolean signUp, String data) {
		WelcomeScreenActivity welcome = Robolectric.setupActivity(WelcomeScreenActivity.class);
		// The button decides the mode; the sign-up test confirms it by checking that the email
		// button is labelled Sign up.
		welcome.findViewById(signUp ? R.id.welcome_btnSignUp : R.id.welcome_btnLogIn).performClick();
		// getNextStartedActivity takes the intent the welcome screen started, so LoginActivity
		// gets exactly the extras that button set.
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		// Data is added only when given; the email login test passes a page link and expects
		// MainActivity's intent to carry it on unchanged.
		if (data != null) intent.setData(Uri.parse(data));
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/**
	 * Fills both fields without submitting them; the caller picks how to submit, either by a
	 * button click or by the keyboard's done action.
	 */
	public static void type(Activity a, String email, String password) {
		((EditText) a.findViewById(R.id.login_edtEmail)).setText(email);
		((EditText) a.findViewById(R.id.login_edtPassword)).setText(password);
	}

	public static AlertDialog awaitDialog(String title) throws InterruptedException {
		// Polls until the latest alert dialog has exactly this title; String.valueOf turns a null
		// title into text, so a dialog without a title keeps the wait going instead of throwing.
		TestSupport.await(title + " dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static Intent awaitMain(Activity a) throws InterruptedException {
		// peek leaves the intent queued, so the get on the next line still finds it.
		TestSupport.await("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		// Passing means that MainActivity was started and also that the login screen finished
		// itself.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		return next;
	}

	/** The app's and the library's stored session name a live backend session of the email. */
	static void assertSession(String email) {
		String token = Utils.sharedPreferences.getString("prefAccess_token", "");
		// The token must belong to a live backend session for this email, not just be present.
		assertEquals(email, BackendServer.session(token).email);
		assertEquals(email, Utils.sharedPreferences.getString("prefEmailId", ""));
		// contains rather than equals: the library's stored perk_token only has to include the
		// app's token.
		assertTrue(PreferenceStore.getString(RuntimeEnvironment.getApplication(), "perk_token", "").contains(token));
	}

	@Test
	public void signUpMakesAccountAndThanksDialogOpensMain() throws Exception {
		LoginActivity login = open(true, null);
		assertEquals("Sign up", ((Button) login.findViewById(R.id.login_btnEmail)).getText().toString());
		type(login, "new@example.com", "newpass1");
		login.findViewById(R.id.login_btnEmail).performClick();
		// Sign-up stops at this dialog and starts nothing until its button is pressed, as the
		// assertNull below checks.
		AlertDialog thanks = awaitDialog("Thanks for signing up!");
		// The backend keeps the password exactly as it was typed.
		assertEquals("newpass1", BackendServer.user("new@example.com").password);
		assertSession("new@example.com");
		assertNull(shadowOf(login).getNextStartedActivity());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitMain(login);
	}

	@Test
	public void logInSavesSessionRegistersDeviceAndOpensMain() throws Exception {
		// The redirect link is given as intent data, so the end of the test can check that it
		// reaches MainActivity.
		LoginActivity login = open(false, "perkprizemob://page:sweepstakes");
		// The wrong password goes first, and the next line submits it with the keyboard's done
		// action instead of the button, so that path is covered too.
		type(login, "ann@example.com", "wrong-password");
		((EditText) login.findViewById(R.id.login_edtPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		AlertDialog error = awaitDialog("Error");
		assertEquals("Invalid email or password.", shadowOf(error).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A failed login stores no token, so the read falls back to its default.
		assertEquals("", Utils.sharedPreferences.getString("prefAccess_token", ""));
		// Closes the error dialog so that the retry below works on the login screen itself.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		type(login, "ann@example.com", "secret123");
		login.findViewById(R.id.login_btnEmail).performClick();
		Intent main = awaitMain(login);
		assertEquals("perkprizemob://page:sweepstakes", main.getDataString());
		assertEquals("Logged in successfully", ShadowToast.getTextOfLatestToast());
		// loginCheck records which path signed in: usingEmail here, and usingFacebook in the
		// Facebook test.
		assertEquals("usingEmail", Utils.sharedPreferences.getString("loginCheck", ""));
		assertSession("ann@example.com");
		// Device registration can finish after MainActivity starts, so it is awaited rather than
		// asserted at once.
		TestSupport.await("device registered", () -> BackendServer.user("ann@example.com").devices.contains(DEVICE));
	}

	@Test
	public void facebookResultBecomesSessionAndOpensMain() throws Exception {
		LoginActivity login = open(false, null);
		// The Facebook button starts the library's login for a result; the test plays the
		// library's part by sending the reply itself.
		login.findViewById(R.id.login_btnFacebook).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(CallbackManager.ACTION_LOGIN, asked.intent.getAction());
		// Removes the Facebook request from the started-activity queue, so awaitMain then sees
		// MainActivity as the next one.
		shadowOf(login).clearNextStartedActivities();
		// A result in the form CallbackManager returns: token, user id, email, and an expiry
		// 3,600,000 ms (one hour) ahead.
		Intent result = new Intent().putExtra(CallbackManager.EXTRA_TOKEN, "fb-token-77")
				.putExtra(CallbackManager.EXTRA_USER_ID, "77").putExtra(CallbackManager.EXTRA_EMAIL, "fan@example.com")
				.putExtra(CallbackManager.EXTRA_EXPIRES, System.currentTimeMillis() + 3600_000L);
		// The result is delivered against the same request intent, so the activity matches it to
		// its request.
		shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, result);
		awaitMain(login);
		assertEquals("usingFacebook", Utils.sharedPreferences.getString("loginCheck", ""));
		assertEquals("fan@example.com", Utils.sharedPreferences.getString("prefEmailId", ""));
		String token = Utils.sharedPreferences.getString("prefAccess_token", "");
		// The session created from the Facebook result belongs to the backend user that now holds
		// the Facebook token.
		assertEquals("fb-token-77", BackendServer.user(BackendServer.session(token).email).facebook);
		assertTrue(PreferenceStore.getString(login, "perk_token", "").contains(token));
	}
}
