/*
 * Plays a run of full-screen video ads, taking each one from an ordered list of ad network names
 * held by the application object, and counts finished views so tokens can be claimed for them.
 * After a WaterfallAsync request, checkForAdSdk walks that list with ad_counter. It starts a
 * LiveRail view, an AerServ interstitial or a Vungle ad, and moves to the next entry on failure or
 * on an unknown name. A completed ad raises adImpression and calls startLoop, and on the LiveRail,
 * AerServ and FAN-result paths it also posts PostAdsData. startLoop clears the current ad and lets
 * checkAd either request a fresh waterfall or end the screen. A 401 from either server call
 * broadcasts the invalid-access action, which the registered receiver turns into finish().
 */
package com.obdarex.perkprizemob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.aerserv.sdk.AerServVirtualCurrency;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.application.PerkPrizeMobApplication;
import com.obdarex.perkprizemob.async.WaterfallAsync;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.utils.Utils;
import com.liverail.library.AdView;
import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsActivity extends Activity {
	private static final String TAG = "Tomas AdActivity";
	private ViewGroup layout;
	private AdView adView;
	private InvalidAccessReceiver invalidAccessReceiver;
	private FinishReceiver finishReceiver;
	PerkPrizeMobApplication appUtils;
	Button buttonCloseAd;
	protected View progressBar;
	/**
	 * Null means no AerServ ad is in progress; initAerservAd builds a new interstitial only in
	 * that state, and every hand-off to the next ad resets it.
	 */
	private AerServInterstitial asInterstitial = null;
	/**
	 * nAdCount counts passes through checkAd and ends the screen at 10; adImpression counts
	 * completed ads and ends it at 5.
	 */
	int nAdCount = 0;
	int adImpression = 0;
	final VunglePub vunglePub = VunglePub.getInstance();
	/**
	 * Set by the Vungle listener when a view completes and consumed in onResume, so the count
	 * happens once this activity is resumed.
	 */
	boolean isVungleAdCompleted = false;
	/**
	 * Sent as the cid parameter of the survey sid request in GetSurveySID.
	 */
	String kNativeXCID = "46";
	/**
	 * Filled from the "sid" field of the GetSurveySID response and passed to Vungle as the
	 * incentivized user id.
	 */
	String m_strSubID = "";
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_ads);

		// The cast holds only while the manifest's application class is PerkPrizeMobApplication.
		appUtils = (PerkPrizeMobApplication) getApplicationContext();
		layout = (ViewGroup) findViewById(R.id.liverail_layout);
		// Paired with removeEventListeners in onDestroy, so the shared VunglePub singleton does
		// not keep calling a destroyed activity.
		vunglePub.setEventListeners(vungleListener);
		buttonCloseAd = (Button) findViewById(R.id.buttonCloseAd);
		buttonCloseAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContextThemeWrapper ctw = new ContextThemeWrapper(
						AdsActivity.this, android.R.style.Theme_Holo_Light);
				AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
				builder.setTitle("Perk Prize Mob!")
						.setMessage(
								"Are you sure? You'll lose tokens by closing this ad.")
						.setCancelable(false);
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

							}
						});
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Stops whichever ad is on screen before leaving, since either
								// reference may be set.
								if (adView != null) {
									adView.stopAd();
								}
								if (asInterstitial != null) {
									asInterstitial.kill();
								}
								adView = null;
								asInterstitial = null;
								nAdCount = 5;
								AdsActivity.this.finish();
								dialog.cancel();
								// With this false, any late callback that reaches checkForAdSdk
								// does nothing, so no further network is started after the close.
								isAdScreenActive=false;

							}
						});
				AlertDialog alert = builder.create();
				// A back-key release is consumed, so together with setCancelable(false) the dialog
				// closes only through its two buttons.
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_BACK)
								&& (event.getAction() == KeyEvent.ACTION_UP)
								&& !event.isCanceled()) {
							return true;
						} else {
							return false;
						}

					}
				});
				alert.setCanceledOnTouchOutside(false);
				alert.show();
				Utils.trackEvent("ppm_android_ad_x_tap");
			}
		});
		buttonCloseAd.setVisibility(View.GONE);
		progressBar = findViewById(R.id.liverail_progressContainer);
		progressBar.setVisibility(View.VISIBLE);
		// Starts the walk at the first entry of the fallback list.
		ad_counter=0;
		new WaterfallAsync(AdsActivity.this,"video_pod_ppm_and_tkns").execute("video_pod_ppm_and_tkns");
		Utils.trackEvent("ad_player_launch");
		finishReceiver = new FinishReceiver();
		// Both receivers are registered here and unregistered in onDestroy.
		registerReceiver(finishReceiver, new IntentFilter(
				"PERKPRIZEMOB.ACTION_FINISH"));
		invalidAccessReceiver = new InvalidAccessReceiver();
		registerReceiver(invalidAccessReceiver, new IntentFilter(
				"PERKPRIZEMOB.ACTION_INVALID"));
	}

	/**
	 * The empty body swallows back presses. The screen then closes only through the close dialog,
	 * a broadcast, an unfinished Vungle view or the end of the loop.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Finishes the activity upon receiving a broadcast.
	 */
	private final class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"PERKPRIZEMOB.ACTION_FINISH")) {
				finish();
			}
		}
	}

	/**
	 * Finishes the activity upon receiving a broadcast.
	 */
	private final class InvalidAccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"PERKPRIZEMOB.ACTION_INVALID")) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		vunglePub.removeEventListeners(vungleListener);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which the catch absorbs.
		try {
			unregisterReceiver(finishReceiver);
			unregisterReceiver(invalidAccessReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean isAdScreenActive=true;
	int ad_counter = 0;
	/**
	 * Advances one list entry per call. Example: with the list [aerserv, vungle, liverail], the
	 * first call shows AerServ and leaves ad_counter at 1. An AD_FAILED callback calls again and
	 * reaches vungle, and if no Vungle ad is playable the recursion reaches liverail. Once
	 * ad_counter reaches 3, or when the list is null, startLoop runs instead.
	 */
	public void checkForAdSdk() {
		try{
			// Drops the previous attempt's references and removes its LiveRail view from the
			// layout, so two ad views never stack.
			if (asInterstitial != null) {
				asInterstitial = null;
			}
			if (adView != null) {
				layout.removeView(adView);
				adView = null;
			}
		}catch(Exception e){
			
		}
		if(isAdScreenActive){
			if(appUtils.getAdSdksFallbackList()!=null && appUtils.getAdSdksFallbackList().size()>ad_counter){
			String	ad_sdk=appUtils.getAdSdksFallbackList().get(ad_counter);
			Log.d("xyz", "ad_sdk " + ad_sdk);
			// Incremented before dispatch, so a failure callback that re-enters this method moves
			// on to the next entry rather than retrying the same one.
			ad_counter++;
			if (ad_sdk.equalsIgnoreCase("liverail")) {
				initLiverailAd();
			} else if (ad_sdk.equalsIgnoreCase("aerserv")) {
				initAerservAd();
			} else if (ad_sdk.equalsIgnoreCase("vungle")) {
				// Checks Vungle's own playability first, so an unplayable Vungle entry is skipped
				// without a server call.
				if(vunglePub.isAdPlayable()){
					new GetSurveySID().execute("");
				}else{
					checkForAdSdk();
				}
			} else {
				// A network this screen doesn't show: on to the next one
				checkForAdSdk();
			}
		}else{
			startLoop();
		}
		}
	}

	/**
	 * Builds a LiveRail AdView filling the layout and loads it with a parameter map. The result
	 * arrives through the VPAID listeners registered below.
	 */
	private void initLiverailAd() {
		Log.i(TAG, ("----- Ad init start -----"));
		// Create a new AdView instance
		adView = new AdView(AdsActivity.this);
		adView.setDebug(false);
		// Add the AdView to the ViewGroup layout defined in the XML layout file
		RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.addView(adView, adViewLayoutParams);

		// Keeps the loading spinner above the new ad view until the AdImpression event hides it.
		layout.bringChildToFront(progressBar);
		progressBar.setVisibility(View.VISIBLE);

		// Set up a `Bundle` to pass in the LiveRail parameters
		Map<String, String> parameters = new HashMap<String, String>();
		Bundle be = new Bundle();
		be.putString("LR_PUBLISHER_ID", "YOUR_LIVERAIL_PUBLISHER_ID");
		// The "u21" preference adds the u21 tag in front of livetv.
		if (Utils.sharedPreferences.getBoolean("u21", false)) {
			be.putString("LR_TAGS", "u21,livetv");
		} else {
			be.putString("LR_TAGS", "livetv");
		}
		
		be.putString("LR_LAYOUT_SKIN_MESSAGE",
				"Perk Prize Mob! Ads | {COUNTDOWN} seconds.");
		be.putString("LR_DURATION",
				"33");
		// Add LiveRail properties
		if (be != null) {
			// Only keys starting with LR_ are copied into the map; all four keys put above carry
			// that prefix, so all four reach initAd.
			Set<String> keys = be.keySet();
			for (String key : keys) {
				if (key.startsWith("LR_")) {
					parameters.put(key, be.get(key).toString());
				}
			}
		}

		// AdLoaded starts playback, AdImpression hides the spinner, AdError moves down the list
		// and AdVideoComplete counts the ad; AdStopped and AdUserClose only log.
		adView.addEventListener("AdLoaded", onAdLoaded);
		adView.addEventListener("AdImpression", onAdImpression);
		adView.addEventListener("AdStopped", onAdStopped);
		adView.addEventListener("AdError", onAdError);
		adView.addEventListener("AdVideoComplete", onAdVideoComplete);
		adView.addEventListener("AdUserClose", onAdUserClose);

		adView.initAd(parameters);
	}

	private void initAerservAd() {
		// A second call while an interstitial is set does nothing.
		if (asInterstitial == null) {
			AerServConfig config = new AerServConfig(AdsActivity.this,
					"YOUR_AERSERV_PLACEMENT_ID")
					.setDebug(false).setPreload(true);
			ArrayList<String> keywordAl = new ArrayList<String>();

			if (Utils.sharedPreferences.getBoolean("u21", false)) {
				// The keyword list holds one entry, with both keywords joined by a comma in a
				// single string.
				keywordAl.add("u21,ppm");
			} else {
				keywordAl.add("ppm");
			}
			config.setKeywords(keywordAl);
			asInterstitial = new AerServInterstitial(config);
			Log.d("xyz", "going to execute show");
			asInterstitial.show();
			progressBar.setVisibility(View.VISIBLE);
			config.setEventListener(new AerServEventListener() {
				@Override
				public void onAerServEvent(final AerServEvent event,
						final List<Object> args) {
					// The handler is posted to the UI thread because it changes the spinner and
					// starts the next ad.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String msg = "";

							switch (event) {
							case AD_LOADED:
								msg = "Ad Loaded";
								progressBar.setVisibility(View.INVISIBLE);
								break;
							// Only a completed ad is counted and posted; a dismissal continues the
							// loop uncounted, and a failure goes to the next network in the list.
							case AD_COMPLETED:
								msg = "Ad Completed";
								adImpression++;
								new PostAdsData().execute("");
								progressBar.setVisibility(View.INVISIBLE);
								
								startLoop();
								break;
							case AD_IMPRESSION:
								msg = "Ad Impression";
								break;
							case AD_CLICKED:
								msg = "Ad Clicked";
								break;
							case AD_DISMISSED:
								msg = "Ad Dismissed";
								progressBar.setVisibility(View.INVISIBLE);
								startLoop();
								break;
							case AD_FAILED:
								msg = "Ad Failed with message: "
										+ args.get(0).toString();
								progressBar.setVisibility(View.INVISIBLE);
								checkForAdSdk();
								break;
							case VIDEO_START:
								msg = "Video Started";
								break;
							case PRELOAD_READY:
								msg = "Preload ready";
								break;
							// The virtual currency events cast args.get(0) to
							// AerServVirtualCurrency and only log its name and amount.
							case VC_READY:
								AerServVirtualCurrency vcObject = (AerServVirtualCurrency) args
										.get(0);
								msg = "Virtual Currency PLC has loaded: "
										+ vcObject.getName() + ", "
										+ vcObject.getAmount().toString();
								break;
							case VC_REWARDED:
								AerServVirtualCurrency vcObject2 = (AerServVirtualCurrency) args
										.get(0);
								msg = "Virtual Currency PLC has rewarded: "
										+ vcObject2.getName() + ", "
										+ vcObject2.getAmount().toString();
								break;
							default:
								msg = event.toString()
										+ " event fired with args: "
										+ args.toString();
								break;
							}
							Log.d("xyz", msg);
						}
					});

				}
			});
		}
	}
	/**
	 * Starts FANActivity with request code 7001; onActivityResult reacts to the result codes 7001
	 * and 7004 it returns.
	 */
	void initFanAd() {
		Intent intent = new Intent(this, FANActivity.class);
		startActivityForResult(intent, 7001);
	}

	private final VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent e) {
			Log.d(TAG, "VPAID Event AdLoaded");
			try {
				// adView may already be null if startLoop or the close dialog cleared it before
				// this event arrived.
				if (adView != null) {
					adView.startAd();
				}

			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	};

	private final VPAIDEventListener onAdImpression = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent e) {
			Log.d(TAG, "VPAID Event AdImpression");
			progressBar.setVisibility(View.INVISIBLE);
		}
	};

	private final VPAIDEventListener onAdStopped = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent e) {
			Log.d(TAG, "VPAID Event AdStopped");
		}
	};

	private final VPAIDEventListener onAdError = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent e) {
			Log.d(TAG, "VPAID Event AdError");
			progressBar.setVisibility(View.INVISIBLE);
			checkForAdSdk();
		}
	};

	private final VPAIDEventListener onAdVideoComplete = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent e) {
			Log.d(TAG, "VPAID Event AdVideoComplete");

			// Counts the view, claims tokens in the background, and moves on without waiting for
			// the post to finish.
			adImpression++;

			new PostAdsData().execute("");
			progressBar.setVisibility(View.INVISIBLE);
			startLoop();
		}
	};

	private final VPAIDEventListener onAdUserClose = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent e) {
			Log.d(TAG, "VPAID Event AdUserClose");
		}
	};

	/**
	 * Ends the current ad and hands over to checkAd; every completion or dismissal path comes
	 * through here.
	 */
	void startLoop() {
		try {
			if (asInterstitial != null) {
				asInterstitial = null;
			}
			if (adView != null) {
				layout.removeView(adView);
				adView = null;
			}
		} catch (Exception e) {

		}
		checkAd();
	}

	/**
	 * Example: ending with 3 watched ads finishes with m_bIsFailed false. Ending with 0 sets it
	 * true and opens AdWatched_Activity first. Both counters are reset either way.
	 */
	void stopLoop() {
		nAdCount = 0;
		if (adImpression > 0) {
			AdWatched_Activity.m_bIsFailed = false;
			adImpression = 0;
			finish();
		} else {
			AdWatched_Activity.m_bIsFailed = true;
			adImpression = 0;
			Intent intentAdWatched = new Intent(getApplicationContext(),
					AdWatched_Activity.class);
			startActivity(intentAdWatched);
			finish();
		}
	}

	// Stops after five watched ads or ten attempts, otherwise requests the next waterfall
	private void checkAd() {
		// Incremented before the checks, so the tenth pass stops the loop even if fewer than five
		// ads were watched.
		nAdCount++;
		if (adImpression >= 5) {
			stopLoop();
		} else if (nAdCount >= 10) {
			stopLoop();
		} else {
			Log.d("xyz", "calling api " + adImpression);
			progressBar.setVisibility(View.VISIBLE);
			// A fresh waterfall is read from its first entry again.
			ad_counter = 0;
			new WaterfallAsync(AdsActivity.this, "video_pod_ppm_and_tkns").execute("video_pod_ppm_and_tkns");
		}
	}
	
	private final EventListener vungleListener = new EventListener() {

		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis,
				int videoDurationMillis) {
			  Log.d("xyz","onVideoView isCompletedView "+isCompletedView+" watchedMillis "+watchedMillis+" videoDurationMillis "+videoDurationMillis);
			  if(isCompletedView){
				  Log.d("xyz","going inside completing condition");
				  isVungleAdCompleted=true;
			  }else{
				  // A Vungle view that was not completed ends the whole ad screen rather than
				  // moving to the next network.
				  finish();
			  }
			
		}

		@Override
		public void onAdStart() {
            Log.d("xyz","onAdStart");
		}

		@Override
		public void onAdUnavailable(String reason) {
			Log.d("xyz","onAdUnavailable reason "+reason);
		}

		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {
			Log.d("xyz","onAdEnd wasCallToActionClicked "+wasCallToActionClicked);
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			Log.d("xyz","onAdPlayableChanged isAdPlayable "+isAdPlayable);
			
		}

		    };
		    
		    @Override
			public void onPause() {
				super.onPause();
				// Vungle is told about this activity's pause and resume, as its SDK requires.
				vunglePub.onPause();
			}
		    
		    @Override
			public void onResume() {
				super.onResume();
				// Acts on a completion recorded by onVideoView; this path counts the ad and
				// continues the loop without posting PostAdsData.
				if (isVungleAdCompleted) {
					isVungleAdCompleted = false;
					Toast.makeText(AdsActivity.this,
					"You have successfully completed the video and your tokens will be awarded soon.",Toast.LENGTH_SHORT).show();
					adImpression++;
					startLoop();
				} 
				vunglePub.onResume();
		
			}
		    
		    /**
		     * Fetches a sid from the server before a Vungle ad is played. Any outcome other than a
		     * usable sid, a 401 or a closed screen falls back to checkForAdSdk.
		     */
		    private class GetSurveySID extends AsyncTask<String, Void, WebServiceResponse> {
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
				}

				@Override
				protected WebServiceResponse doInBackground(String... args) {
					WebServiceResponse apiResponse = null;
					try{
						// The query sends the stored user id, the cid field and the device id, and
						// asks for JSON.
						String getURL = AppConstants.SURVEY_SID + "f="+"uID"+"&v="
								+ Utils.sharedPreferences.getString("prefUserId", "") + "&cid="
								+ kNativeXCID + "&device_id=" + Utils.deviceId
								+ "&device_type=perk_aphone_prizemob&format=json";
						apiResponse = WebService.getAPIResponse(getURL);
					}catch (Exception e) {
						e.printStackTrace();
					}
					return apiResponse;
				}

				@Override
				protected void onPostExecute(WebServiceResponse result) {
					if (result != null) {
						try {
							// A 401 broadcasts the invalid-access action, which finishes this
							// activity through its receiver, so the waterfall is not resumed.
							if (result.responseStatusCode == 401) {
								sendBroadcast(new Intent(
										"PERKPRIZEMOB.ACTION_INVALID"));
								return;
							} else if(result.responseString!=null && result.responseString.length()>0){
								JSONObject jResponse = new JSONObject(result.responseString);
								if (jResponse != null && jResponse.has("sid")) {
									m_strSubID = jResponse.getString("sid");
									// Without a network connection, or once the screen is closed,
									// the sid is kept but the waterfall moves on instead of
									// playing.
									if(Utils.isNetworkAvailable(getApplicationContext()) && isAdScreenActive){
										creatingSession();
										return;
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					// No sid: the next network in the waterfall
					checkForAdSdk();
				} 
			}
		    
		    /**
		     * Plays an incentivized Vungle ad tagged with the sid; the outcome returns through
		     * vungleListener and onResume.
		     */
		    private void creatingSession() {
				// Configure ad
				AdConfig overrideConfig = new AdConfig();
				overrideConfig.setIncentivized(true);
				overrideConfig.setIncentivizedUserId(m_strSubID);
				overrideConfig.setOrientation(Orientation.autoRotate);
				// Play a Vungle Full-Screen Ad
				vunglePub.playAd(overrideConfig);
			}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code, not the request code, is checked: 7001 counts a watched ad and 7004
		// moves to the next network in the list.
		if (resultCode == 7001) {
			adImpression++;

			new PostAdsData().execute("");

			progressBar.setVisibility(View.INVISIBLE);
			startLoop();
		} else if (resultCode == 7004) {
			progressBar.setVisibility(View.INVISIBLE);
			checkForAdSdk();
		}
	}

	/**
	 * Posts a claim for one watched ad and reports the server's answer in a toast. A null result,
	 * from a failed request, is ignored.
	 */
	private class PostAdsData extends
			AsyncTask<String, Void, WebServiceResponse> {
		@Override
		protected WebServiceResponse doInBackground(String... params) {
			WebServiceResponse response = null;
			try {

				StringBuffer getparams = new StringBuffer();
				getparams
						.append("access_token="
								+ Utils.sharedPreferences.getString(
										"prefAccess_token",
										""))
						.append("&bundle_id="
								+ AdsActivity.this.getApplicationContext()
										.getPackageName())
						.append("&device_identifier="
								+ Utils.sharedPreferences.getString(
										"device_id", ""))
						.append("&product_identifier="
								+ "perk_aphone_prizemob");
				// The body carries the access token, package name, stored device id and a fixed
				// product identifier, all read at post time.
				response = WebService.postAPIResponse(
						AppConstants.TOKEN_DATA_URL, getparams.toString(),
						true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(WebServiceResponse result) {
			if (result != null) {
				Log.w("Tomas award Tokens", result.responseString);
				if (result.responseStatusCode == 401) {
					sendBroadcast(new Intent(
							"PERKPRIZEMOB.ACTION_INVALID"));
				} else {

					try {
						JSONObject jsonobject = new JSONObject(
								result.responseString);
						// A "status" of "error" shows the server's message, if one is present; any
						// other reply is read as success.
						if (jsonobject.has("status")
								&& jsonobject.getString("status")
										.equalsIgnoreCase("error")) {
							if (jsonobject.has("message")) {
								Toast.makeText(
										AdsActivity.this
												.getApplicationContext(),
										jsonobject.getString("message"),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// getJSONObject throws if "data" is missing, and the catch below only
							// prints that, so no toast is shown.
							JSONObject tmpObject = jsonobject
									.getJSONObject("data");
							if (tmpObject.has("message")) {
								Utils.trackEvent("ppm_award_token_watch_video");
								Toast.makeText(
										AdsActivity.this
												.getApplicationContext(),
										"You have successfully completed the video and your tokens will be awarded soon.",
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
