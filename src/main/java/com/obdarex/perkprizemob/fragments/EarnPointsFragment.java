/*
 * Shows two earn-points options and prepares the Fyber offer SDK for them. On view creation a
 * progress dialog appears while GetSurveySIDFyber fetches a sub id in the background, and its
 * onPostExecute starts SponsorPay with that id and dismisses the dialog. A tap on the offerwall
 * row asks SponsorPayPublisher for an offerwall intent and launches it for a result, while the
 * video row shows the dialog and hands off to WaterfallAsync. Progress is tracked through the
 * shared static Utils.pdia, so every show or hide here acts on whatever dialog that field holds.
 */
package com.obdarex.perkprizemob.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.async.WaterfallAsync;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.utils.Utils;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class EarnPointsFragment extends Fragment {
	RelativeLayout earn_points_offerwall_layout;
	RelativeLayout earn_points_play_video_layout;
	/**
	 * Sent as the cid query parameter of the sub id request built in GetSurveySIDFyber.
	 */
	String kNativeXCIDFyberOfferwall = "62";
	/**
	 * Distinct request codes passed to startActivityForResult so the offerwall and rewarded video
	 * results can be told apart.
	 */
	private static final int OFFERWALL_REQUEST_CODE = 879510;
	private static final int REWARDED_VIDEO_REQUEST_CODE = 879511;

	/**
	 * Holds the last Brand Engage intent received; set when offers arrive and reset to null when
	 * none are available or an error occurs.
	 */
	Intent mIntent = null;

	public EarnPointsFragment() {
		// Empty constructor required for fragment subclasses
	}

	/**
	 * Callback that receives an Intent to be launched by the callbacks' 
	 * receiver (e.g. Activity) in order to show Brand Engage rewarded video offers.
	 */
	private SPBrandEngageRequestListener engageRequestListener =
			new SPBrandEngageRequestListener() {

		// Each of the three outcomes dismisses the progress dialog, so a dialog shown before
		// requesting video does not stay up whichever way the request ends.
		@Override
		public void onSPBrandEngageOffersNotAvailable() {
			Log.d("xyz","SPBrandEngage - no offers for the moment");
			hidePorgress();
			mIntent = null;
		}

		@Override
		public void  onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity) {
			Log.d("xyz","SPBrandEngage - intent available");
			mIntent = spBrandEngageActivity;
			hidePorgress();
			// Launched straight away with the video request code, so the video plays as soon as
			// the SDK reports an offer.
			startActivityForResult(mIntent,REWARDED_VIDEO_REQUEST_CODE);
		}

		@Override
		public void onSPBrandEngageError(String errorMessage) {
			Log.d("xyz","SPBrandEngage - an error occurred:\n" + errorMessage );
			hidePorgress();
			mIntent = null;
		}
	};

	/**
	 * Callback for any VCS errors that may occur when rewarded
	 * video currency is received.
	 */
	private SPCurrencyServerListener mVCSListener =
			new SPCurrencyServerListener() {


		@Override
		public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {

			// Error notification. 
			// This notification contains the error that occurred while reporting of the
			// rewarded video currency to the VCS
			Log.e("xyz","VCS error received - " + response.getErrorMessage());
		}

		@Override
		public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {

			// Success notification. 
			// This notification contains the amount of currency (delta) that was rewarded to the user 
			// by the Virtual Currency Server. 
			Log.d("xyz","VCS coins received - " + response.getDeltaOfCoins());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.earn_points_fragment, container, false);

		// This dialog cannot be cancelled. It is dismissed when GetSurveySIDFyber has handled its
		// answer, or by a later hidePorgress call.
		showPorgress();
		// The argument passed here is not read by doInBackground, which builds its URL from
		// preferences and Utils fields.
		new GetSurveySIDFyber().execute("");

		earn_points_play_video_layout = (RelativeLayout)rootView.findViewById(R.id.earn_points_play_video_layout);
		earn_points_play_video_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent("earn_points_watch_videos_tap");
				// Without a connection this tap does nothing, unlike the offerwall row, which
				// shows a toast.
				if(Utils.isNetworkAvailable(getActivity())) {
					showPorgress();
					new WaterfallAsync(getActivity(),"video_pod_ppm_and_pts").execute("video_pod_ppm_and_pts");
				}
			}
		});

		earn_points_offerwall_layout = (RelativeLayout)rootView.findViewById(R.id.earn_points_offerwall_layout);
		earn_points_offerwall_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent("earn_points_complete_offers_tap");
				if(Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
					try {
						// A null intent means nothing is launched, and an
						// ActivityNotFoundException is caught below so the tap just has no effect.
						Intent intent = SponsorPayPublisher.getIntentForOfferWallActivity(getActivity(),true);
						if(intent != null)
							startActivityForResult(intent,OFFERWALL_REQUEST_CODE);
					} catch(ActivityNotFoundException e) {
					}
				}
				else {
					Toast.makeText(getActivity().getApplicationContext(), "You don't have active data connection.", Toast.LENGTH_LONG).show(); 
				}
			}
		});		

		return rootView;
	}

	public void startFyberVideoAd() {
		// Get an intent to a running SPBrandEngageActivity
		try {
			// Results arrive through engageRequestListener, which starts the offer intent, and
			// mVCSListener, which logs the currency outcome.
			SponsorPayPublisher.getIntentForMBEActivity(getActivity(),engageRequestListener,mVCSListener);
		}
		catch (ActivityNotFoundException e) {
		}
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	private void showPorgress() {
		try {
			// The Holo Light wrapper gives the dialog that theme whatever the activity uses; each
			// call replaces Utils.pdia, so hidePorgress reaches only the most recently shown
			// dialog.
			ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
			Utils.pdia = new ProgressDialog(ctw);
			Utils.pdia.setMessage("Loading...");
			Utils.pdia.setCanceledOnTouchOutside(false);
			Utils.pdia.setCancelable(false);
			Utils.pdia.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hidePorgress() {
		// Dismisses whatever dialog Utils.pdia holds, including one shown by other code through
		// the same field.
		if(Utils.pdia != null)
			Utils.pdia.dismiss();
	}

	private class GetSurveySIDFyber extends AsyncTask<String, Void, WebServiceResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected WebServiceResponse doInBackground(String... args) {
			WebServiceResponse sResponse = null;
			String getURL;
			try {

				// The query carries the stored user id, the fixed cid, the device id and flags
				// asking for a fixed sid in JSON.
				getURL = AppConstants.SURVEY_SID + "f=uID&v=" + Utils.sharedPreferences.getString("prefUserId", "") + "&cid=" + kNativeXCIDFyberOfferwall + "&device_id=" + Utils.deviceId + "&device_type=perk_aphone_prizemob&fixed_sid=1&format=json";

				// Any exception, including a failed request, leaves sResponse null, which
				// onPostExecute treats as no answer.
				sResponse = WebService.getAPIResponse(getURL);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return sResponse;
		}

		@Override
		protected void onPostExecute(WebServiceResponse response) {
			if(getActivity() == null || response == null) {
				// Without an answer the dialog goes; a detached fragment's dialog went with its
				// activity.
				if(getActivity() != null) hidePorgress();
				return;
			}
			try {
				JSONObject jResponse;
				// A 401 broadcasts PERKPRIZEMOB.ACTION_INVALID and skips the sid handling
				// entirely.
				if(response.responseStatusCode == 401) {
					getActivity().sendBroadcast(new Intent("PERKPRIZEMOB.ACTION_INVALID"));
				}
				else {
					if(response.responseString.length() == 0) {
						if(!Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
						}
					}
					if(response.responseString != null && response.responseString.length() > 0) {
						jResponse = new JSONObject(response.responseString);
						if(jResponse != null) {
							// Only a JSON body containing sid starts the SDK; any other body, or
							// malformed JSON, just ends with the dialog hidden in the finally
							// block.
							if(jResponse.has("sid")) {
								String m_strSubIDFyberOfferwall;
								m_strSubIDFyberOfferwall = jResponse.getString("sid");
								Log.d("xyz","offerwall sid " + m_strSubIDFyberOfferwall);

								if(Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
									try {
										// The sid from the server is passed where the SDK takes
										// the user id. The dialog is hidden once the answer is
										// handled, whatever it was.
										SponsorPay.start("YOUR_FYBER_APP_ID",m_strSubIDFyberOfferwall,"YOUR_FYBER_SECURITY_TOKEN",getActivity());
										hidePorgress();
									}
									catch (RuntimeException e) {
										// A RuntimeException from the SDK start is logged and
										// skips the hidePorgress above, leaving the dismissal to
										// the finally block.
										Log.d("xyz",e.getLocalizedMessage());
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path past the early return, including the 401 branch and JSON
				// errors.
				hidePorgress();
			}
		}
	}
}
