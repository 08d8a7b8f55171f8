/*
 * Fetches the ad SDK waterfall for a placement in the background. On success, it replaces the
 * application's shared fallback list with the returned names, in order. onPostExecute then asks
 * the calling activity to pick an ad SDK. MainActivity is asked only for the video_pod_ppm_and_pts
 * placement when the first entry is fyber, and AdsActivity is asked for any other placement.
 * Errors appear as toasts, and a 401 broadcasts PERKPRIZEMOB.ACTION_INVALID.
 */
package com.obdarex.perkprizemob.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obdarex.perkprizemob.AdsActivity;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.application.PerkPrizeMobApplication;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterfallAsync extends AsyncTask<String, Void, WebServiceResponse> {

    Context mContext;
    PerkPrizeMobApplication appUtils;
    String placement="";

    public WaterfallAsync(Context c,String pl) {
        mContext = c;
        // Used only after the response arrives, to choose which activity to notify. The request
        // itself uses the first execute argument, so both should name the same placement.
        placement=pl;
        // This cast requires the context's application to be PerkPrizeMobApplication, which is
        // where the shared list lives.
        appUtils = (PerkPrizeMobApplication) mContext.getApplicationContext();
    }

    @Override
    protected WebServiceResponse doInBackground(String... params) {
         WebServiceResponse wsResponse = WebService.getAPIResponse(AppConstants.WATERFALL_API+"placement="+params[0]);
        Log.d("xyz",params[0]+" response "+wsResponse.responseString);
        return wsResponse;
    }

    @Override
    protected void onPostExecute(WebServiceResponse result) {
        super.onPostExecute(result);
        // A null result or a null body is reported as a network error before connectivity is
        // checked.
        if (result == null || result.responseString == null) {
            Toast.makeText(mContext, "Network I/O error", Toast.LENGTH_SHORT).show();
        } else if (Utils.isNetworkAvailable(mContext.getApplicationContext())) {
            if (result.responseStatusCode == 401) {
                mContext.sendBroadcast(new Intent("PERKPRIZEMOB.ACTION_INVALID"));
            } else {
                try {
                    JSONObject jObject=new JSONObject(result.responseString);
                    // error and fail match regardless of case, while success below must match
                    // exactly; any other status does nothing.
                    if (jObject.has("status") && (jObject.getString("status").equalsIgnoreCase("error") || jObject.getString("status").equalsIgnoreCase("fail"))) {
                        if (jObject.has("message") && jObject.getString("message") != null) {
                            Toast.makeText(mContext, "" + jObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                        // The shared progress dialog is dismissed only on this error path.
                        if(Utils.pdia!=null&&Utils.pdia.isShowing()) {
                            Utils.pdia.dismiss();
                        }
                    } else if (jObject.has("status") && jObject.getString("status").equals("success")) {
                        if(jObject.has("data") && jObject.getJSONObject("data").has("waterfall")) {
                            JSONArray arr=jObject.getJSONObject("data").getJSONArray("waterfall");
                            // Cleared before refilling so that the list holds exactly this
                            // response's entries; for example, ["fyber","other"] leaves two items
                            // with fyber first.
                            appUtils.getAdSdksFallbackList().clear();
                            for (int i=0;i<arr.length();i++){
                                appUtils.getAdSdksFallbackList().add(arr.getString(i));
                            }
                            Log.d("xyz", "size is " + appUtils.getAdSdksFallbackList().size());
                            if (placement.equals("video_pod_ppm_and_pts")) {
                                // With placement video_pod_ppm_and_pts and a waterfall starting
                                // with fyber from a MainActivity, checkForAdSdk runs. An empty
                                // list or a different first entry leaves MainActivity alone.
                                if(appUtils.getAdSdksFallbackList().size()>0 && appUtils.getAdSdksFallbackList().get(0).equalsIgnoreCase("fyber") && mContext instanceof MainActivity)
                                ((MainActivity)mContext).checkForAdSdk();
                            } else {
                                // Every other placement notifies the context only if it is an
                                // AdsActivity.
                                if(mContext instanceof AdsActivity)
                                ((AdsActivity)mContext).checkForAdSdk();
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    // Malformed JSON is only logged; no toast is shown and the dialog is left as
                    // it was.
                    e.printStackTrace();
                }
            }
        }else {
            Toast.makeText(mContext, "Data connection is not active", Toast.LENGTH_SHORT).show();
        }
    }
}
