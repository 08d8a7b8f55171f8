/*
 * Fetches the settings endpoint off the main thread with a plain GET, then on the UI thread walks
 * the JSON reply from status, through data and the entry keyed com.obdarex.perkprizemob.aphone,
 * down to ad_sdk. If every step matches, it stores ad_sdk in shared preferences through
 * Utils.editor; any other shape of reply leaves the stored value unchanged.
 */
package com.obdarex.perkprizemob.custom;

import android.os.AsyncTask;

import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.utils.Utils;

import org.json.JSONObject;

public class SettingsAsync extends AsyncTask<String, Void, WebServiceResponse>
{
	@Override
	protected WebServiceResponse doInBackground(String... args) {
			WebServiceResponse apiResponse;
			try {

				// getAPIResponse catches its own failures and returns an empty-bodied response, so
				// apiResponse is null only if something outside that call throws.
				apiResponse = WebService.getAPIResponse(AppConstants.SETTINGS_URL);

			} catch (Exception e) {

				e.printStackTrace();
				apiResponse = null;
			}

			return apiResponse;
	}
	@Override
	protected void onPostExecute(WebServiceResponse result) {
		try {
			
			// A null result or an empty or non-JSON body throws here, and the catch below swallows
			// it, so nothing is saved.
			JSONObject jObject = new JSONObject(result.responseString);
			if (jObject.has("status")) {
				if (jObject.getString("status").equalsIgnoreCase("success")) {
					// data is read as a string and parsed again, which accepts either a nested
					// object or a JSON-encoded string.
					JSONObject jData = new JSONObject(jObject.getString("data"));
					if (jData.has("com.obdarex.perkprizemob.aphone"))
					{
						JSONObject jPPM = new JSONObject(jData.getString("com.obdarex.perkprizemob.aphone"));
                        if (jPPM.has("ad_sdk"))
                        {
                          	Utils.editor.putString("ad_sdk", jPPM.getString("ad_sdk"));
                          	// commit writes synchronously on the UI thread; without it the
                          	// putString would stay pending in the shared editor.
                          	Utils.editor.commit();
                        }
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
