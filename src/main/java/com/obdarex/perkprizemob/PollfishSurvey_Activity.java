/*
 * Runs one survey session: it shows a loading dialog, asks the server in the background for a
 * survey SID, and starts a Pollfish session tagged with that SID. The activity itself implements
 * the Pollfish listener methods, which dismiss the dialog and close the screen. When no survey is
 * available it hands off to AdWatched_Activity, and when a survey is completed it posts a token
 * award request. A 401 from either server call sends the app's invalid-access broadcast, which
 * this activity's own receiver also answers by finishing. The dialog lives in the static
 * Utils.pdia, and hideProgressCalled separates a programmatic hide from a user cancel.
 */
package com.obdarex.perkprizemob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.utils.Utils;
import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.main.PollFish;

import org.json.JSONException;
import org.json.JSONObject;

public class PollfishSurvey_Activity extends Activity implements PollfishSurveyCompletedListener,
			PollfishOpenedListener, PollfishClosedListener, PollfishSurveyReceivedListener,
			PollfishSurveyNotAvailableListener, PollfishUserNotEligibleListener{
	
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy.
	 */
	private FinishReceiver finishReceiver;
	private InvalidAccessReceiver invalidAccessReceiver;
	
	/**
	 * Sent as the cid query parameter of the SID request.
	 */
	String kNativeXCIDPollfish = "48";
	/**
	 * Filled from the "sid" field of the server reply and passed to PollFish.customInit; it stays
	 * empty if the reply has no such field.
	 */
	String m_strSubIDPollfish = "";
	/**
	 * Set by hidePorgress; the dialog's cancel listener reads it so that a cancel after the hide
	 * no longer finishes the activity.
	 */
	boolean hideProgressCalled = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishReceiver = new FinishReceiver();
		registerReceiver(finishReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_FINISH"));
		
		invalidAccessReceiver = new InvalidAccessReceiver();
		registerReceiver(invalidAccessReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_INVALID"));
		
		// The dialog is shown before the task starts so it covers the network call; it stays up
		// until a Pollfish callback or a failed reply hides it, or the user cancels it.
		showPorgress();
		new GetSurveySIDPollfish().execute();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Back presses are ignored, so leaving goes through cancelling the dialog, a broadcast or a
	 * Pollfish callback.
	 */
	@Override
	public void onBackPressed()
	{
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if a receiver was never registered; that exception is printed
		// and ignored.
		try
		{
			unregisterReceiver(finishReceiver);
			unregisterReceiver(invalidAccessReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets other screens close this one by sending the app-wide finish broadcast.
	 */
	private final class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_FINISH")) {
				PollfishSurvey_Activity.this.finish();
			}
			
		}
	}
	
	/**
	 * Also triggered by this activity's own 401 handling below.
	 */
	private final class InvalidAccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_INVALID")) {
				PollfishSurvey_Activity.this.finish();
			}
		}
	}
	
	/**
	 * The dialog is stored in the static Utils.pdia so hidePorgress can reach it. It can be
	 * cancelled by back or by a touch outside, and a cancel before hidePorgress has run finishes
	 * the activity.
	 */
	private void showPorgress(){
		try{
			ContextThemeWrapper wrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);
			Utils.pdia = new ProgressDialog(wrapper);
			Utils.pdia.setMessage("Loading...");
			Utils.pdia.setCanceledOnTouchOutside(true);
			Utils.pdia.setCancelable(true);
			Utils.pdia.show();
			
			Utils.pdia.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					if(!hideProgressCalled)
					{
						PollfishSurvey_Activity.this.finish();
					}
				}
			});
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is set before the dismiss so that a later cancel cannot close the screen.
	 */
	private void hidePorgress(){
		hideProgressCalled = true;
		if(Utils.pdia != null){
			Utils.pdia.dismiss();
		}
	}
	
	private class GetSurveySIDPollfish extends AsyncTask<String, Void, WebServiceResponse> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected WebServiceResponse doInBackground(String... args) {
			WebServiceResponse apiResponse = null;
			try{
				// The user id falls back to "" if the preference is missing, and the cid is 48
				// from kNativeXCIDPollfish.
				final String getURL = AppConstants.SURVEY_SID+"f=uID&v="+Utils.sharedPreferences.getString("prefUserId","")+"&cid="+kNativeXCIDPollfish+"&device_id="+Utils.deviceId+
						"&device_type=perk_aphone_prizemob&format=json";
				apiResponse = WebService.getAPIResponse(getURL);
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Null when the request threw, and onPostExecute then does nothing.
			return apiResponse;
		}
		
		@Override
		protected void onPostExecute(WebServiceResponse result) {
			if(result != null){
				try {
					
					if(result.responseStatusCode == 401){
						sendBroadcast(new Intent("PERKPRIZEMOB.ACTION_INVALID"));
					}
					else{
						// An empty reply with no network hides the dialog and closes the screen.
						if(result.responseString.length() == 0 && !Utils.isNetworkAvailable(getApplicationContext())){
							hidePorgress();
			            	finish();
						}
						
						// A reply such as {"sid":"abc"} sets the SID to "abc" and starts the
						// session only if the network is still up. A JSONException is printed, and
						// the dialog then stays until the user cancels it.
						if(result.responseString != null && result.responseString.length() > 0)
						{
							final JSONObject jResponse = new JSONObject(result.responseString);
							
							if(jResponse!= null && jResponse.has("sid")){
								m_strSubIDPollfish = jResponse.getString("sid");
								
								if (Utils.isNetworkAvailable(getApplicationContext())) {
					        		creatingSessionPollfish();
					        	}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void creatingSessionPollfish(){
		// Starts a Pollfish session tagged with the SID received from the server
		PollFish.customInit(this, "YOUR_POLLFISH_API_KEY", Position.BOTTOM_RIGHT, 5, null, m_strSubIDPollfish);
	}
	
	/**
	 * The dialog is hidden before finishing so it does not outlive the activity.
	 */
	@Override
	public void onUserNotEligible() {
		Log.d("Pollfish", "onUserNotEligible");
		hidePorgress();
		this.finish();
	}
	
	@Override
	public void onPollfishSurveyNotAvailable() {
		Log.d("Pollfish", "onPollfishSurveyNotAvailable");
		hidePorgress();
		AdWatched_Activity.m_bIsFailed = true;
		AdWatched_Activity.m_survey_not_available = true;
		Intent intent = new Intent(getApplicationContext(), AdWatched_Activity.class);
		startActivity(intent);
		this.finish();
	}
	
	@Override
	public void onPollfishSurveyReceived(boolean playfulSurvey,
			int surveyPrice) {
		Log.d("Pollfish", "onPollfishSurveyReceived playfulSurvey "+playfulSurvey+" surveyPrice "+surveyPrice);
	}
	
	@Override
	public void onPollfishClosed() {
		Log.d("Pollfish", "onPollfishClosed");
		this.finish();
	}
	
	@Override
	public void onPollfishOpened() {
		Log.d("Pollfish", "onPollfishOpened");
		hidePorgress();
	}
	
	@Override
	public void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice) {
		Log.d("Pollfish", "onPollfishSurveyCompleted playfulSurvey "+playfulSurvey+" surveyPrice "+surveyPrice);
		
		Toast.makeText(getApplicationContext(), "You have successfully completed the survey and your tokens will be awarded soon.", 
				Toast.LENGTH_SHORT).show();
		new PostAdsData().execute("");
	
	}
	
	/**
	 * The form body carries the access token and device id from preferences, the package name and
	 * a fixed product identifier, and is posted to TOKEN_DATA_URL. The result is null if the call
	 * threw.
	 */
	private class PostAdsData extends AsyncTask<String, Void, WebServiceResponse>{
		@Override
		protected WebServiceResponse doInBackground(String... params) {
			WebServiceResponse response = null;
			try
			{
				StringBuffer getparams = new StringBuffer();
				getparams.append("access_token=").append(Utils.sharedPreferences.getString("prefAccess_token", "")).append("&bundle_id=").append(getApplicationContext().getPackageName()).
				append("&device_identifier=").append(Utils.sharedPreferences.getString("device_id", "")).append("&product_identifier=").append("perk_aphone_prizemob");
				response = WebService.postAPIResponse(AppConstants.TOKEN_DATA_URL, getparams.toString(), true);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(WebServiceResponse result) {
			if(result != null)
			{
				Log.w("Devon award Tokens",result.responseString);
				// A 401 sends the invalid broadcast. Otherwise a JSON reply whose "status" equals
				// "error" in any case shows its "message"; any other reply is ignored.
				if(result.responseStatusCode == 401){
					sendBroadcast(new Intent("PERKPRIZEMOB.ACTION_INVALID"));
				}
				else
				{
					try
					{
						JSONObject jsonobject = new JSONObject(result.responseString);
						if(jsonobject.has("status") && jsonobject.getString("status").equalsIgnoreCase("error"))
						{
							if(jsonobject.has("message"))
							{
								Toast.makeText(getApplicationContext(), jsonobject.getString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
