/*
 * Sends the stored access token, device ID and app version to the device endpoint as an HTTP PUT
 * on a background thread. The constructor loads default shared preferences and package info.
 * doInBackground returns the HTTP status code, and it returns 500 for any exception. onPostExecute
 * broadcasts PERKPRIZEMOB.ACTION_INVALID when the server answers 401.
 */
package com.obdarex.perkprizemob.async;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.utils.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AssignUserDevice extends AsyncTask<String, Void, Integer> {

	Context context;
	PackageInfo pInfo = null;
    SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;

	@SuppressLint("CommitPrefEdits")
	public AssignUserDevice(Context ctx) {
		context = ctx;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();
		try {
			// If the package is not found, pInfo stays null, and the later read of versionName in
			// doInBackground ends in the 500 path.
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Integer doInBackground(String... arg) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// Execute arguments are ignored and the token comes from prefAccess_token. For
			// example, the token abc gives ASSIGN_DEVICE + abc/devices.json. An empty token still
			// sends the request.
			HttpPut request = new HttpPut(new URI(AppConstants.ASSIGN_DEVICE + sharedPreferences.getString("prefAccess_token", "") + "/devices.json"));
			request.setHeader("User-Agent", Utils.getUserAgent());
			request.setHeader("Device-Info", Utils.getDeviceInfo());
			List<NameValuePair> pairs = new ArrayList<>();
			pairs.add(new BasicNameValuePair("product_identifier", "perk_aphone_prizemob"));
			pairs.add(new BasicNameValuePair("access_token", sharedPreferences.getString("prefAccess_token", "")));
			pairs.add(new BasicNameValuePair("device_id", sharedPreferences.getString("device_id", "")));
			pairs.add(new BasicNameValuePair("version", pInfo.versionName));
			// The four pairs are sent form-encoded in the PUT body.
			UrlEncodedFormEntity en = new UrlEncodedFormEntity(pairs);
			request.setEntity(en);
			HttpResponse response = httpClient.execute(request);
			return response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			// 500 stands for any local failure, such as a bad URI or no connection, so it cannot
			// be told apart from a real server 500.
			return 500;
		}
	}

	@Override
	protected void onPostExecute(Integer statusCode) {
		// Only 401 has an effect, where the broadcast tells listeners the token was rejected;
		// other codes are dropped.
		if (statusCode == 401) {
			context.sendBroadcast(new Intent("PERKPRIZEMOB.ACTION_INVALID"));
		} else {
			super.onPostExecute(statusCode);
		}
	}
}
