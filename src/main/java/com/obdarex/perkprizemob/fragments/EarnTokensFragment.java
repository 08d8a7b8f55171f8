/*
 * Shows five earn-tokens rows, each of which tracks a tap event and, when a network is available,
 * opens an activity or switches the main menu. The offerwall row opens a web view on the TrialPay
 * URL with the stored access token appended, and shows a toast when offline. Alongside the view, a
 * Timer started in onCreateView posts a SettingsAsync run to the main thread every thirty minutes
 * until onDestroy cancels it.
 */
package com.obdarex.perkprizemob.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdarex.perkprizemob.AdsActivity;
import com.obdarex.perkprizemob.FANActivity;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.PollfishSurvey_Activity;
import com.obdarex.perkprizemob.Webview_Activity;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.SettingsAsync;
import com.obdarex.perkprizemob.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class EarnTokensFragment extends Fragment {
	RelativeLayout earn_tokens_play_video_layout;
	RelativeLayout earn_tokens_offerwall_layout;
	RelativeLayout earn_tokens_buy_tokens_layout;
	RelativeLayout earn_tokens_view_offers_layout;
	RelativeLayout earn_tokens_survey_layout;
	private SharedPreferences mSharedPreferences;
	Timer settingTimer;

	public EarnTokensFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.earn_tokens_fragment, container, false);

		// The offerwall click reads prefAccess_token from these preferences at tap time, so a
		// token saved after the view was built is still used.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Starts the repeating settings refresh, which stops in onDestroy or when a recreated
		// view starts another.
		callSettingAPIRepeated();

		earn_tokens_play_video_layout = (RelativeLayout)rootView.findViewById(R.id.earn_tokens_play_video_layout);
		earn_tokens_play_video_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent("watch_videos_tap");
				if(Utils.isNetworkAvailable(getActivity())) {
					Intent intent = new Intent(getActivity(), AdsActivity.class);
					startActivity(intent);
				}
			}
		});

		earn_tokens_survey_layout = (RelativeLayout)rootView.findViewById(R.id.earn_tokens_survey_layout);
		earn_tokens_survey_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent("quick_survey_tap");
				if(Utils.isNetworkAvailable(getActivity())) {
					Intent intent = new Intent(getActivity(), PollfishSurvey_Activity.class);
					startActivity(intent);
				}
			}
		});
		// The row is hidden right after its listener is set, so the survey tap cannot be reached
		// while it stays GONE.
		earn_tokens_survey_layout.setVisibility(View.GONE);

		earn_tokens_offerwall_layout = (RelativeLayout)rootView.findViewById(R.id.earn_tokens_offerwall_layout);
		earn_tokens_offerwall_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent("complete_offers_tap");
				if(Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
					// overridePendingTransition is called right after startActivity so the
					// slide-left animation applies to this launch.
					Intent intent = new Intent(getActivity().getApplicationContext(), Webview_Activity.class);
					intent.putExtra("url", AppConstants.kTrialPayUrl+ mSharedPreferences.getString("prefAccess_token", ""));
					intent.putExtra("title", "TrialPay Offers");
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
				else {
					Toast.makeText(getActivity().getApplicationContext(), "You don't have active data connection.", Toast.LENGTH_LONG).show(); 
				}
			}
		});
		earn_tokens_buy_tokens_layout = (RelativeLayout)rootView.findViewById(R.id.earn_tokens_buy_tokens_layout);
		earn_tokens_buy_tokens_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent("buy_tokens_tap");
				if(Utils.isNetworkAvailable(getActivity())) {
					// Switches the main activity's menu through a static call instead of starting
					// a new activity.
					MainActivity.selectMenuItem(4);
				}
			}
		});

		earn_tokens_view_offers_layout = (RelativeLayout)rootView.findViewById(R.id.earn_tokens_view_offers_layout);
		earn_tokens_view_offers_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent("view_offers_tap");
				if(Utils.isNetworkAvailable(getActivity())) {
					Intent intent = new Intent(getActivity(), FANActivity.class);
					startActivity(intent);
				}
			}
		});
		return rootView;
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
		// Cancelling and clearing the timer stops further scheduled refreshes; a runnable already
		// posted to the handler may still run.
		if(settingTimer != null){
			settingTimer.cancel();
			settingTimer = null;
		}
	}

	// Refreshes the settings every 30 minutes on the UI thread
	private void callSettingAPIRepeated(){
		// Created on the calling thread, the UI thread when called from onCreateView, so the
		// posted runnable starts SettingsAsync there rather than on the Timer's own thread.
		final Handler handler = new Handler();
		// A recreated view starts a new timer: the previous one stops first.
		if(settingTimer != null){
			settingTimer.cancel();
		}
		settingTimer = new Timer();	
		TimerTask doAsynchronousTask = new TimerTask() {       
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {       
						try {
							// Any exception while creating or starting the task is dropped, so a
							// failed refresh simply waits for the next tick.
							SettingsAsync performBackgroundTask = new SettingsAsync();
							performBackgroundTask.execute();
						} catch (Exception e) {
						}  
					}
				});
			}
		};
		// Both the first delay and the period are 30*60*1000 = 1,800,000 ms, so no refresh happens
		// when the view is created; the first comes thirty minutes later.
		settingTimer.schedule(doAsynchronousTask, 30*60*1000, 30*60*1000);
	}
}
