/*
 * Opens two LoginActivity instances per test, one to sign up and one to log in, through
 * LoginActivityTest's open helper. It drives them by typing an email and password and then
 * clicking the button or sending the done key from the password field. Empty fields set errors on
 * the fields, and bad emails and short passwords show a titled dialog, none of which reaches the
 * backend. Valid input does reach it: the backend's refusal shows in an "Error" dialog, and with
 * no network each attempt only toasts. assertDialog dismisses each dialog it checks.
 */
package com.obdarex.perkprizemob.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obdarex.perkprizemob.LoginActivity;
import com.obdarex.perkprizemob.PerkTestRunner;
import com.obdarex.perkprizemob.TestSupport;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static com.obdarex.perkprizemob.LoginActivityTest.awaitDialog;
import static com.obdarex.perkprizemob.LoginActivityTest.open;
import static com.obdarex.perkprizemob.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** LoginSignup's checks before a request and its failure dialog, reached through LoginActivity's button and enter key. */
@RunWith(PerkTestRunner.class)
public class LoginSignupTest {
	/**
	 * Set in setUp: the first argument to open is true for signUp and false for logIn.
	 */
	LoginActivity signUp, logIn;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		signUp = open(true, null);
		logIn = open(false, null);
	}

	static void click(Activity a) {
		a.findViewById(R.id.login_btnEmail).performClick();
	}

	static void enter(Activity a) {
		((EditText) a.findViewById(R.id.login_edtPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	/** The latest dialog shows this title and message; it is dismissed. */
	static void assertDialog(String title, String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf makes a null title compare as "null" rather than throw.
		assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.dismiss();
	}

	@Test
	public void emptyFieldsAndBadEmailsSendNothing() {
		type(logIn, "", "");
		click(logIn);
		// An empty log-in form sets an error on both fields.
		assertEquals("Please enter your email", error(logIn, R.id.login_edtEmail));
		assertEquals("Please enter your password", error(logIn, R.id.login_edtPassword));
		type(signUp, "", "longenough");
		enter(signUp);
		assertEquals("Please enter your email", error(signUp, R.id.login_edtEmail));
		// With only the email empty, only the email field gets an error, and no dialog is shown at
		// all.
		assertNull(error(signUp, R.id.login_edtPassword));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(logIn, "ann@example", "secret123");
		click(logIn);
		// For log-in the title depends on the path: "Invalid input" from the button and "Invalid
		// email" from the enter key. Sign-up shows "Invalid email" both ways.
		assertDialog("Invalid input", "Please enter a valid email address to log in.");
		enter(logIn);
		assertDialog("Invalid email", "Please enter a valid email address to log in.");
		type(signUp, "new.example.com", "longenough");
		click(signUp);
		assertDialog("Invalid email", "Please enter a valid email address to sign up.");
		enter(signUp);
		assertDialog("Invalid email", "Please enter a valid email address to sign up.");
		assertEquals("", Utils.sharedPreferences.getString("prefAccess_token", ""));
	}

	@Test
	public void signUpPasswordNeedsSixFromButtonAndEightFromEnterKey() throws Exception {
		// Five characters fail from the button (six needed), and seven fail from the enter key
		// (eight needed).
		type(signUp, "new@example.com", "abc12");
		click(signUp);
		assertDialog("Invalid input", "Your password is too short.");
		type(signUp, "new@example.com", "abc1234");
		enter(signUp);
		assertDialog("Invalid input", "Your password is too short.");
		// Absent on the backend: neither refusal sent a request.
		assertNull(BackendServer.user("new@example.com"));

		// The same seven-character password passes from the button, and the backend stores it as
		// typed.
		click(signUp);
		awaitDialog("Thanks for signing up!").dismiss();
		assertEquals("abc1234", BackendServer.user("new@example.com").password);
		// Eight characters pass from the enter key.
		type(signUp, "eight@example.com", "abcd1234");
		enter(signUp);
		awaitDialog("Thanks for signing up!");
		assertNotNull(BackendServer.user("eight@example.com"));
	}

	@Test
	public void serverRefusalIsShownAndNoNetworkToasts() throws Exception {
		// The email belongs to an existing seeded user, so the backend refuses the sign-up.
		type(signUp, "ann@example.com", "newpass12");
		click(signUp);
		AlertDialog refused = awaitDialog("Error");
		assertEquals("Email address is already taken.", shadowOf(refused).getMessage().toString());
		// The existing user's password is left as it was.
		assertEquals("secret123", BackendServer.user("ann@example.com").password);
		refused.dismiss();
		// Cleared so the null check below sees only dialogs shown after this point.
		ShadowAlertDialog.reset();

		for (Activity a : new Activity[] { signUp, logIn }) {
			// Each activity's ConnectivityManager reports a disconnected network.
			shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
							true, NetworkInfo.State.DISCONNECTED));
			type(a, "ann@example.com", "secret123");
			click(a);
			enter(a);
		}
		// 2 activities × (one click + one enter) = 4 toasts.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("No internet connection. Please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", Utils.sharedPreferences.getString("prefAccess_token", ""));
	}
}
