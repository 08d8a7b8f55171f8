// Stand-in for the Facebook SDK's callback manager: turns the login activity's result, handed back
// through onActivityResult, into the login callback registered with LoginManager.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class CallbackManager {
	/** Request code of the login activity that LoginManager starts. */
	public static final int LOGIN_REQUEST_CODE = 0xFB01;
	/** Action of the login intent; it carries the asked permissions in EXTRA_PERMISSIONS (string list). */
	public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
	public static final String EXTRA_PERMISSIONS = "com.facebook.stub.PERMISSIONS";
	/** Extras of the login result: token, user id, expiry (long millis), email (strings), declined permissions (string array), error message. */
	public static final String EXTRA_TOKEN = "com.facebook.stub.TOKEN";
	public static final String EXTRA_USER_ID = "com.facebook.stub.USER_ID";
	public static final String EXTRA_EXPIRES = "com.facebook.stub.EXPIRES";
	public static final String EXTRA_EMAIL = "com.facebook.stub.EMAIL";
	public static final String EXTRA_DECLINED_PERMISSIONS = "com.facebook.stub.DECLINED_PERMISSIONS";
	public static final String EXTRA_ERROR = "com.facebook.stub.ERROR";

	/** Set by LoginManager.registerCallback. */
	public FacebookCallback<LoginResult> loginCallback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE) {
			return false;
		}
		FacebookCallback<LoginResult> callback = loginCallback;
		if (callback == null) {
			return true;
		}
		if (data != null && data.hasExtra(EXTRA_ERROR)) {
			callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			callback.onCancel();
		} else {
			String[] declined = data.getStringArrayExtra(EXTRA_DECLINED_PERMISSIONS);
			AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID),
					data.hasExtra(EXTRA_EXPIRES) ? new Date(data.getLongExtra(EXTRA_EXPIRES, 0)) : null,
					new HashSet<>(declined == null ? Arrays.<String>asList() : Arrays.asList(declined)),
					data.getStringExtra(EXTRA_EMAIL));
			AccessToken.setCurrentAccessToken(token);
			callback.onSuccess(new LoginResult(token));
		}
		return true;
	}
}
