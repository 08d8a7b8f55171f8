/*
 * Obtains a push-messaging registration id for the device and posts it to the app's server. init
 * asks getRegistrationId for an id cached in the Utils shared preferences. If none is usable it
 * starts RegisterBackgroundTask, which registers, caches the id with the app version and an
 * expiry, and then starts SendRegId; a usable cached id goes straight to SendRegId. The context,
 * preferences, editor and package info in Utils must be ready before init runs.
 */
package com.obdarex.perkprizemob.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.utils.Utils;

public class GCM {
	/**
	 * Seven days: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, small enough for the int arithmetic
	 * done before widening to long.
	 */
	static long REGISTRATION_EXPIRY_TIME_MS = 1000 * 60 * 60 * 24 * 7;
	static GoogleCloudMessaging gcm;
	static PackageInfo pInfo;
	public static String PROPERTY_APP_VERSION = "appVersion";
	public static String PROPERTY_REG_ID = "registration_id";
	public static String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

	
	public static String regid;
	
	public static void init() {
		try {
			pInfo = Utils.m_context.getPackageManager().getPackageInfo(
					Utils.m_context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}

		gcm = GoogleCloudMessaging.getInstance(Utils.m_context);
		regid = getRegistrationId(Utils.m_context);
Log.w("Sam", "6");
		// Empty means nothing is cached, the app version changed or the id expired; otherwise the
		// cached id is re-sent to the server on every init.
		if (regid.length() == 0) {
			registerBackground();
		}
		else
		{
			new SendRegId().execute(regid);
		}
	}

	/**
	 * Returns the cached id only if it was saved under the current Utils.pInfo version code and
	 * has not expired; every other case yields the empty string.
	 */
	private static String getRegistrationId(Context context) {
		String registrationId = Utils.sharedPreferences.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			return "";
		}
		int registeredVersion = Utils.sharedPreferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = Utils.pInfo.versionCode;
		if (registeredVersion != currentVersion || isRegistrationExpired()) {
			return "";
		}
		return registrationId;
	}

	private static boolean isRegistrationExpired()
	{
		// A missing expiry reads as -1, which any current time exceeds, so it counts as expired.
		final long expirationTime = Utils.sharedPreferences.getLong(
				PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		return System.currentTimeMillis() > expirationTime;
	}

	private static void registerBackground()
	{
		new RegisterBackgroundTask().execute();
		
	}
	/**
	 * Runs the blocking register call off the main thread; if it throws, msg stays empty and
	 * onPostExecute sends nothing.
	 */
	private static class RegisterBackgroundTask extends
			AsyncTask<Void, Void, String> {
		String msg = "";

		@Override
		protected String doInBackground(Void... params) {
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging
							.getInstance(Utils.m_context);
				}
				regid = gcm
						.register("YOUR_GCM_SENDER_ID");
				msg = regid;

				setRegistrationId(Utils.m_context, regid);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			if (msg.length() > 0) {
				new SendRegId().execute(msg);
			}
		}
	}

	/**
	 * Saves the id, the version code and now plus seven days in one commit, the three values
	 * getRegistrationId checks.
	 */
	private static void setRegistrationId(Context context, String regId) {
		int appVersion = Utils.pInfo.versionCode;
		Utils.editor.putString(PROPERTY_REG_ID, regId);
		Utils.editor.putInt(PROPERTY_APP_VERSION, appVersion);
		long expirationTime = System.currentTimeMillis()
				+ REGISTRATION_EXPIRY_TIME_MS;

		Utils.editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		Utils.editor.commit();
	}

	
	private static class SendRegId extends AsyncTask<String, Void, WebServiceResponse> {

		@Override
		protected WebServiceResponse doInBackground(String... params) {
			StringBuffer getparams = new StringBuffer();
			
			// uid is added only when a user id is stored; the other fields go out in the same
			// order either way.
			if(Utils.sharedPreferences.getString("prefUserId", "").length() > 0)
				getparams
			.append("token=").append(params[0])
			.append("&product_identifier=")
			.append("perk_aphone_prizemob")
			.append("&device_id=")
			.append(Utils.sharedPreferences.getString("device_id", ""))
			.append("&uid=")
			.append(Utils.sharedPreferences.getString("prefUserId", ""))
			.append("&device_model=")
			.append(Build.MODEL)
			.append("&version=")
			.append(pInfo.versionName);
				
			else
				getparams
				.append("token=").append(params[0])
				.append("&product_identifier=")
				.append("perk_aphone_prizemob")
				.append("&device_id=")
				.append(Utils.sharedPreferences.getString("device_id", ""))
				.append("&device_model=")
				.append(Build.MODEL)
				.append("&version=")
				.append(pInfo.versionName);
			
			try {
				// The response is only logged and null is returned, so a failed upload leaves just
				// a stack trace.
				WebServiceResponse response = WebService
						.postAPIResponse(
								AppConstants.PUSH_TOKEN_REGISTRATION,
								getparams.toString(), true);
				Log.d("xyz", "send reg id response "
						+ response.responseStatusCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
