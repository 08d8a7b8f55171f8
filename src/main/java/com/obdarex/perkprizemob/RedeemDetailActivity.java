/*
 * Shows one reward from the shared static list mRewardsArray, at position mRewardsIndex.
 * _dataSettings copies that entry into the static string fields and refreshes every view from
 * them. The prev and next labels and horizontal swipes move the index and call _dataSettings
 * again. A redeem tap compares the reward price with the stored point balance, then opens either a
 * shortfall screen for a result or the points redemption web page. Two broadcast receivers close
 * the screen, and onActivityResult passes listed result codes back to the caller before closing.
 */
package com.obdarex.perkprizemob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.custom.OnSwipeTouchListener;
import com.obdarex.perkprizemob.model.RedeemPerksModel;
import com.obdarex.perkprizemob.utils.Utils;
import com.jalsafen.rewardsredemption.RewardsRedemptionController;
import com.jalsafen.rewardsredemption.RewardsRedemptionPageType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RedeemDetailActivity extends Activity implements
		android.view.View.OnClickListener, View.OnTouchListener {
	TextView redeemTitle, redeemPoints, redeemText, redeemTerms,
			redeemTermsDesc, tv_rewardsDetails_locked, tv_prev_rewardsDetails,
			tv_next_rewardsDetails, tv_close_rewardsDetails;
	Button redeemButton;
	ImageView redeemImageView, iv_redeemDetailsLocked, iv_pointsIcon_rewards,
			iv_redeemButtonTransLayer;
	/**
	 * These static strings hold the fields of the reward now on screen, are shared by every
	 * instance, and are overwritten by each _dataSettings call; they start as "" so the text calls
	 * have a value before the first read.
	 */
	private static String redeemURLStr = "";
	private static String redeemTitleStr = "";
	private static String redeemPointsStr = "";
	private static String redeemDescStr = "";
	private static String redeemID = "";
	private static String redeemType = "";
	private static String redeemUnlocked = "";
	private static String redeemUnlockedMessage = "";
	private static String terms = "";
	LinearLayout lnr_rewardsDetails_locked;
	/**
	 * mRewardsIndex is kept within the list only by the prev/next visibility that _dataSettings
	 * sets, since every move is guarded by or comes from those labels.
	 */
	public static ArrayList<RedeemPerksModel> mRewardsArray = new ArrayList<RedeemPerksModel>();
	public static int mRewardsIndex = 0;
	private FinishReceiver finishReceiver;
	private InvalidAccessReceiver invalidAccessReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewards_details);

		Utils.trackEvent("Redeem Page - Individual");

		redeemImageView = (ImageView) findViewById(R.id.redeemImage);
		iv_redeemDetailsLocked = (ImageView) findViewById(R.id.iv_redeemDetailsLocked);
		iv_redeemButtonTransLayer = (ImageView) findViewById(R.id.iv_redeemButtonTransLayer);
		lnr_rewardsDetails_locked = (LinearLayout) findViewById(R.id.lnr_rewardsDetails_locked);
		tv_rewardsDetails_locked = (TextView) findViewById(R.id.tv_rewardsDetails_locked);
		iv_pointsIcon_rewards = (ImageView) findViewById(R.id.iv_pointsIcon_rewards);

		redeemTitle = (TextView) findViewById(R.id.redeemTitle);
		redeemPoints = (TextView) findViewById(R.id.redeemPoints);
		redeemText = (TextView) findViewById(R.id.redeemText);
		redeemButton = (Button) findViewById(R.id.redeemButton);

		redeemTermsDesc = (TextView) findViewById(R.id.redeemTermsDesc);
		redeemTerms = (TextView) findViewById(R.id.redeemTerms);

		tv_close_rewardsDetails = (TextView) findViewById(R.id.tv_close_rewardsDetails);
		tv_next_rewardsDetails = (TextView) findViewById(R.id.tv_next_rewardsDetails);
		tv_prev_rewardsDetails = (TextView) findViewById(R.id.tv_prev_rewardsDetails);

		tv_prev_rewardsDetails.setOnTouchListener(this);
		tv_next_rewardsDetails.setOnTouchListener(this);
		tv_close_rewardsDetails.setOnTouchListener(this);

		// This has to run after every findViewById above, because it writes to all of those views.
		_dataSettings();

		// Receiver to finish the activity...
		finishReceiver = new FinishReceiver();
		// Both receivers registered here are unregistered in onDestroy.
		registerReceiver(finishReceiver, new IntentFilter(
				"PERKPRIZEMOB.ACTION_FINISH"));

		// Receiver for invalid access receive
		invalidAccessReceiver = new InvalidAccessReceiver();
		registerReceiver(invalidAccessReceiver, new IntentFilter(
				"PERKPRIZEMOB.ACTION_INVALID"));

		ScrollView scrollRedeemDetails = (ScrollView) findViewById(R.id.scrollRedeemDetails);
		// A right swipe goes to the previous reward and a left swipe to the next, and each only
		// when the matching label is visible, so swipes keep the same bounds as the labels.
		scrollRedeemDetails.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeTop() {
			}

			@Override
			public void onSwipeRight() {
				if (tv_prev_rewardsDetails.getVisibility() == View.VISIBLE) {
					mRewardsIndex--;
					_dataSettings();
				}
			}

			@Override
			public void onSwipeLeft() {
				if (tv_next_rewardsDetails.getVisibility() == View.VISIBLE) {
					mRewardsIndex++;
					_dataSettings();
				}
			}

			@Override
			public void onSwipeBottom() {
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's return value decides whether the event is consumed; when it
				// returns true the ScrollView's own touch handling does not see the event.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(finishReceiver);
			unregisterReceiver(invalidAccessReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Passes the result codes coming back from the started activities on to
	 * the caller and closes this activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes 600, 499 and 500 to 505 are passed on with their data unchanged, and any other
		// code leaves this screen open. For example, a result of 502 leads to setResult(502, data)
		// and then finish.
		if (resultCode == 600) {
			setResult(600, data);
			finish();
		} else if (resultCode == 500) {
			setResult(500, data);
			finish();
		} else if (resultCode == 501) {
			setResult(501, data);
			finish();
		} else if (resultCode == 502) {
			setResult(502, data);
			finish();
		} else if (resultCode == 503) {
			setResult(503, data);
			finish();
		} else if (resultCode == 504) {
			setResult(504, data);
			finish();
		} else if (resultCode == 505) {
			setResult(505, data);
			finish();
		} else if (resultCode == 499) {
			setResult(499, data);
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		if (v == redeemButton) {
			if (Utils.isNetworkAvailable(getApplicationContext())) {
				// Unlike the balance below, the price is parsed with no fallback.
				int perksPoints = Integer.parseInt(redeemPointsStr.toString());

				int userPoints = 0;
				try {
					userPoints = Integer.parseInt(Utils.sharedPreferences
							.getString("perkAvailableCurrency", "0"));
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"Error while getting your points, please try again later",
							Toast.LENGTH_SHORT).show();
					// If the stored balance is not a number, a toast is shown and the balance
					// counts as 0, so any reward with a positive price takes the shortfall path.
					userPoints = 0;
				}

				// Exactly one branch runs, because the two conditions are complements. With a
				// price of 500 and a balance of 300, the shortfall screen starts with request 600;
				// with a balance of 800, the web page opens.
				if (perksPoints > userPoints) {
					Intent intent = new Intent(this,
							RedeemCalculateLessActivity.class);
					intent.putExtra("redeemURL", redeemURLStr);
					intent.putExtra("redeemTitle", redeemTitleStr);
					intent.putExtra("redeemPoints", redeemPointsStr);
					intent.putExtra("redeemDesc", redeemDescStr);
					startActivityForResult(intent, 600);
				}
				if (userPoints >= perksPoints) {

					// The stored access token is passed along, or "" when none is saved.
					RewardsRedemptionController.INSTANCE.openWebPage(this,
							RewardsRedemptionPageType.POINTS,
							Utils.sharedPreferences.getString(
									"prefAccess_token", ""));
				}
			} else {
				Toast.makeText(getApplicationContext(), "No Internet Connection!",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	void _dataSettings() {
		try {
			// The next label is hidden on the last index and the prev label on index 0, so a list
			// with one entry hides both.
			if (mRewardsIndex == mRewardsArray.size() - 1) {
				tv_next_rewardsDetails.setVisibility(View.GONE);
			} else {
				tv_next_rewardsDetails.setVisibility(View.VISIBLE);
			}

			if (mRewardsIndex == 0) {
				tv_prev_rewardsDetails.setVisibility(View.GONE);
			} else {
				tv_prev_rewardsDetails.setVisibility(View.VISIBLE);
			}
			// An index outside the list throws here; the catch prints it, the fields keep the
			// previous reward's values, and those values are shown again below.
			redeemURLStr = mRewardsArray.get(mRewardsIndex).getRewardImage();
			redeemTitleStr = mRewardsArray.get(mRewardsIndex).getRewardTitle();
			redeemPointsStr = mRewardsArray.get(mRewardsIndex).getRewardPrice();
			redeemDescStr = mRewardsArray.get(mRewardsIndex).getRewardDesc();
			redeemID = mRewardsArray.get(mRewardsIndex).getRewardId();
			redeemType = mRewardsArray.get(mRewardsIndex).getRewardType();
			redeemUnlocked = mRewardsArray.get(mRewardsIndex).getRewardUnlocked();
			redeemUnlockedMessage = mRewardsArray.get(mRewardsIndex)
					.getRewardUnlockedMessage();
			terms = mRewardsArray.get(mRewardsIndex).getRewardTerms();
		} catch (Exception e) {
			e.printStackTrace();
		}

		redeemTitle.setText(redeemTitleStr);
		redeemPoints.setText(redeemPointsStr);
		redeemText.setText(redeemDescStr);
		// Terms are hidden when they are empty or hold the literal text "null".
		if (terms.equalsIgnoreCase("null") || terms.length() <= 0) {
			redeemTermsDesc.setText("");
			redeemTermsDesc.setVisibility(View.GONE);
			redeemTerms.setVisibility(View.GONE);
		} else {
			redeemTerms.setVisibility(View.VISIBLE);
			redeemTermsDesc.setVisibility(View.VISIBLE);
			redeemTermsDesc.setText(terms);

		}
		// With no URL, the image view keeps the image of the previously shown reward.
		if (redeemURLStr != null && redeemURLStr.length() > 0) {
			Picasso.with(this).load(redeemURLStr).into(redeemImageView);
		}

		// "0" selects the locked look: overlay, message, grey points and a button that cannot be
		// clicked. Any other value unlocks the reward. The listener set in the else branch is
		// never removed, so turning clickable off is what blocks taps after an earlier unlocked
		// reward.
		if (redeemUnlocked.equals("0")) {
			iv_redeemDetailsLocked.setVisibility(View.VISIBLE);
			lnr_rewardsDetails_locked.setVisibility(View.VISIBLE);
			iv_redeemButtonTransLayer.setVisibility(View.VISIBLE);
			tv_rewardsDetails_locked.setText(redeemUnlockedMessage);
			redeemPoints.setTextColor(getResources().getColor(
					R.color.rewards_grey));
			iv_pointsIcon_rewards.setBackgroundResource(R.drawable.ico_point_disabled);
			redeemButton.setClickable(false);
		} else {
			iv_redeemDetailsLocked.setVisibility(View.GONE);
			lnr_rewardsDetails_locked.setVisibility(View.GONE);
			iv_redeemButtonTransLayer.setVisibility(View.GONE);
			redeemPoints.setTextColor(getResources().getColor(R.color.black));
			iv_pointsIcon_rewards.setBackgroundResource(R.drawable.ico_point);
			redeemButton.setClickable(true);
			redeemButton.setOnClickListener(this);
		}
	}

	/* for the rewards details prev, next and close buttons */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// This handles the close, next and prev labels. Returning false leaves the event
		// unconsumed.
		if (v == tv_close_rewardsDetails) {
			finish();
		} else if (v == tv_next_rewardsDetails) {
			mRewardsIndex++;
			_dataSettings();
		} else if (v == tv_prev_rewardsDetails) {
			mRewardsIndex--;
			_dataSettings();
		}
		return false;
	}

	private final class InvalidAccessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again here, even though the filter registered in onCreate
			// matches only this action.
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_INVALID")) {
				finish();
			}
		}
	}

	private final class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_FINISH")) {
				finish();
			}
		}
	}
}
