/*
 * Sends an HTTP DELETE for this device to the device endpoint on a background thread. The access
 * token comes from the first execute argument, not from preferences. Status handling matches
 * AssignUserDevice: any exception becomes 500, and a 401 triggers the PERKPRIZEMOB.ACTION_INVALID
 * broadcast.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;

public class UnAssignUserDevice extends AsyncTask<String, Void, Integer> {

	Context context;
	PackageInfo pInfo = null;
    SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;

	@SuppressLint("CommitPrefEdits")
	public UnAssignUserDevice(Context ctx) {
		context = ctx;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Integer doInBackground(String... arg) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// The request carries no body, so all four fields go in the query string, and the
			// token also appears in the path. Execute needs at least one argument; without one,
			// the index error ends in the 500 path.
			HttpDelete request  = new HttpDelete (
					new URI(AppConstants.ASSIGN_DEVICE + arg[0] + "/devices.json?product_identifier=perk_aphone_prizemob&access_token=" + arg[0] + "&device_id=" + sharedPreferences.getString("device_id", "") +	"&version=" + pInfo.versionName));
			request.setHeader("User-Agent", Utils.getUserAgent());
			request.setHeader("Device-Info", Utils.getDeviceInfo());
			HttpResponse response = httpClient.execute(request);
			return response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			return 500;
		}
	}

	@Override
	protected void onPostExecute(Integer statusCode) {
		// A 401 is broadcast as an invalid-token event, and every other status is ignored.
		if (statusCode == 401) {
			context.sendBroadcast(new Intent("PERKPRIZEMOB.ACTION_INVALID"));
		} else {
			super.onPostExecute(statusCode);
		}
	}
}
