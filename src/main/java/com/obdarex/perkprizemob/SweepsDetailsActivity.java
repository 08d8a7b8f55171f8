/*
 * Shows one sweepstake at a time from the public static mSweepsArray, at position mSweepsIndex,
 * and lets the user step through the list with prev/next arrows or left/right swipes. Every move,
 * and every resume, calls _dataSettings, which copies the current item into static fields,
 * refreshes the views and rebuilds the entry spinner. The enter button sends those fields, plus
 * the count picked in the spinner, to SweepsContinueActivity. Finish and invalid-access broadcasts
 * close the screen.
 */
package com.obdarex.perkprizemob;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.custom.OnSwipeTouchListener;
import com.obdarex.perkprizemob.model.SweepstakesModel;
import com.obdarex.perkprizemob.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SweepsDetailsActivity extends Activity implements View.OnClickListener,	View.OnTouchListener {
	/**
	 * Static, so the values of the last item shown outlive this instance. _dataSettings overwrites
	 * them on each refresh, and onClick sends them on as extras.
	 */
	private static String sweepsURLStr = "";
	private static String sweepsTitleStr = "";
	private static String sweepsPointsStr = "";
	private static String sweepsDescStr = "";
	private static String sweepsID = "";
	private static String sweepsCurrencyType = "";

	/**
	 * Read at mSweepsIndex. Because both are public static, they can be set before this activity
	 * starts, and they keep their values after it closes.
	 */
	public static ArrayList<SweepstakesModel> mSweepsArray = new ArrayList<SweepstakesModel>();
	public static int mSweepsIndex = 0;
	ImageView sweepsImageView, sweepsType;
	TextView sweepsTitle, sweepsPoints, sweepsDesc, tv_close_sweepsDetails, tv_next_sweepsDetails, tv_prev_sweepsDetails;
	Button sweepsButton;
	Dialog sweepsContinueDialog;
	Spinner spinner;

	/**
	 * _values holds the entry counts sent as extras and must stay index-aligned with the labels in
	 * _data, because the spinner position picks from _values.
	 */
	String[] _values = { "1", "5", "10", "25", "50" }, _data = null;
	ArrayAdapter<String> adapter_entries;
	private FinishReceiver finishReceiver;
	private InvalidAccessReceiver invalidAccessReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sweeps_details);
		Utils.trackEvent("Sweepstakes Page - Individual");
		sweepsImageView = (ImageView) findViewById(R.id.sweepsImage);
		sweepsType = (ImageView) findViewById(R.id.sweepsType);
		sweepsTitle = (TextView) findViewById(R.id.sweepsTitle);
		sweepsPoints = (TextView) findViewById(R.id.sweepsPoints);
		sweepsDesc = (TextView) findViewById(R.id.sweepsDesc);
		sweepsButton = (Button) findViewById(R.id.sweepsButton);
		tv_close_sweepsDetails = (TextView) findViewById(R.id.tv_close_sweepsDetails);
		tv_next_sweepsDetails = (TextView) findViewById(R.id.tv_next_sweepsDetails);
		tv_prev_sweepsDetails = (TextView) findViewById(R.id.tv_prev_sweepsDetails);
		spinner = (Spinner) findViewById(R.id.spinner_sd);
		sweepsImageView.setVisibility(View.VISIBLE);

		sweepsButton.setOnClickListener(this);
		tv_prev_sweepsDetails.setOnTouchListener(this);
		tv_next_sweepsDetails.setOnTouchListener(this);
		tv_close_sweepsDetails.setOnTouchListener(this);

		_dataSettings();
		finishReceiver = new FinishReceiver();
		this.registerReceiver(finishReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_FINISH"));
		invalidAccessReceiver = new InvalidAccessReceiver();
		this.registerReceiver(invalidAccessReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_INVALID"));

		ScrollView scrollSweepDetails = (ScrollView) findViewById(R.id.scrollSweepDetails);
		// A swipe moves only when the matching arrow is visible, so the arrow visibility set by
		// _dataSettings also keeps the swipes within the list.
		scrollSweepDetails.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns whether the gesture detector consumed the event; a false result lets the
				// ScrollView still scroll.
				return gestureDetector.onTouchEvent(event);
			}

			@Override
			public void onSwipeRight() {
				if (tv_prev_sweepsDetails.getVisibility() == View.VISIBLE) {
					mSweepsIndex--;
					_dataSettings();
				}
			}

			@Override
			public void onSwipeLeft() {
				if (tv_next_sweepsDetails.getVisibility() == View.VISIBLE) {
					mSweepsIndex++;
					_dataSettings();
				}
			}

			@Override
			public void onSwipeBottom() {
			}

			@Override
			public void onSwipeTop() {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here restores the arrows that onClick hid before opening
		// SweepsContinueActivity, and resets the spinner to one entry.
		_dataSettings();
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

	@Override
	public void onClick(View v) {
		if (v == sweepsButton) {
			if (Utils.isNetworkAvailable(getApplicationContext())) {
				Intent intent = new Intent(this, SweepsContinueActivity.class);
				intent.putExtra("title", sweepsTitleStr);
				intent.putExtra("sweepstake_id", sweepsID);
				// Example: spinner position 2 sends entries "10".
				intent.putExtra("entries", _values[spinner.getSelectedItemPosition()]);
				intent.putExtra("sweepsPrice", sweepsPointsStr);
				intent.putExtra("sweepsType", sweepsCurrencyType);
				startActivity(intent);
				// The arrows are hidden while the continue screen is open; onResume shows the
				// right ones again on return.
				tv_close_sweepsDetails.setVisibility(View.INVISIBLE);
				tv_next_sweepsDetails.setVisibility(View.INVISIBLE);
				tv_prev_sweepsDetails.setVisibility(View.INVISIBLE);

			} else {
				Toast.makeText(getApplicationContext(),	"No Internet Connection!", Toast.LENGTH_SHORT).show();
			}

		}
	}

	void _dataSettings() {
		tv_close_sweepsDetails.setVisibility(View.VISIBLE);
		spinner.setSelection(0);
		try {
			// The next arrow is hidden at the last index and the prev arrow at index 0, so a
			// single-item list hides both.
			if (mSweepsIndex == (mSweepsArray.size() - 1)) {
				tv_next_sweepsDetails.setVisibility(View.GONE);
			} else {
				tv_next_sweepsDetails.setVisibility(View.VISIBLE);
			}
			if (mSweepsIndex == 0) {
				tv_prev_sweepsDetails.setVisibility(View.GONE);
			} else {
				tv_prev_sweepsDetails.setVisibility(View.VISIBLE);
			}
			sweepsURLStr = mSweepsArray.get(mSweepsIndex).getSweepsImage();
			sweepsTitleStr = mSweepsArray.get(mSweepsIndex).getSweepsTitle();
			sweepsPointsStr = String.valueOf(mSweepsArray.get(mSweepsIndex).getSweepsPrice());
			sweepsDescStr = mSweepsArray.get(mSweepsIndex).getSweepsDesc();
			sweepsID = mSweepsArray.get(mSweepsIndex).getSweepsId();
			sweepsCurrencyType = mSweepsArray.get(mSweepsIndex).getSweepsCurrencyType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sweepsTitle.setText(sweepsTitleStr);
		sweepsPoints.setText(sweepsPointsStr + " per entry");
		sweepsDesc.setText(Html.fromHtml(sweepsDescStr));

		// The image is loaded only for a non-empty URL; otherwise the ImageView keeps its earlier
		// image.
		if (sweepsURLStr != null && sweepsURLStr.length() > 0) {
			Picasso.with(this).load(sweepsURLStr).into(sweepsImageView);
		}
		
		sweepsPoints.setTextColor(getResources().getColor(R.color.black));
		// Currency values other than points or tokens leave the icon unchanged.
		if (sweepsCurrencyType.equalsIgnoreCase("points")) {
			sweepsType.setImageResource(R.drawable.ico_point);
		} else if (sweepsCurrencyType.equalsIgnoreCase("tokens")) {
			sweepsType.setImageResource(R.drawable.ico_token);
		}
		sweepsButton.setClickable(true);
		sweepsButton.setOnClickListener(this);
		spinner.setSelection(0);
		// Another currency lists the entry counts without totals
		_data = new String[] { "1 Entry", "5 Entries", "10 Entries", "25 Entries", "50 Entries" };
		// Example: price 20 in points gives labels such as "5 Entries - 100 Points" and "50
		// Entries - 1000 Points".
		try {
			int value = Integer.parseInt(sweepsPointsStr);
			if (sweepsCurrencyType.equalsIgnoreCase("points")) {
				_data = new String[] { "1 Entry - " + value + " Points", "5 Entries - " + value * 5 + " Points"	,"10 Entries - "	+ value * 10 + " Points", "25 Entries - "+ value * 25 +" Points"	, "50 Entries - "+ value *50 + " Points" };
			} else if (sweepsCurrencyType.equalsIgnoreCase("tokens")) {
				_data = new String[] { "1 Entry - " + value + " Tokens", "5 Entries - "+ value * 5 + " Tokens","10 Entries - " + value * 10 + " Tokens","25 Entries - "+ value * 25 + " Tokens","50 Entries - "+ value * 50 + " Tokens" };
			}
		} catch (Exception e) {
			// Price is not numeric: list the entry counts without totals
			_data = new String[] { "1 Entry", "5 Entries", "10 Entries", "25 Entries", "50 Entries" };
		}
		// A new adapter on each refresh makes the labels follow the current item's price, and the
		// selection returns to the first entry.
		adapter_entries = null;
		spinner.setAdapter(null);
		adapter_entries = new ArrayAdapter<String>(this,R.layout.myspinner, _data);
		adapter_entries.setDropDownViewResource(R.layout.myspinner);
		spinner.setAdapter(adapter_entries);
	}

	/**
	 * Acts on any touch event on the three arrows rather than on a click. Returning false leaves
	 * the event for the view's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == tv_close_sweepsDetails) {
			finish();
		}

		if (v == tv_next_sweepsDetails) {
			mSweepsIndex++;
			_dataSettings();
		}

		if (v == tv_prev_sweepsDetails) {
			mSweepsIndex--;
			_dataSettings();
		}

		return false;
	}

	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy. Either action
	 * finishes this screen, so a 401 reported by SweepsContinueActivity closes it too.
	 */
	private final class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_FINISH")) {
				finish();
			}
		}
	}

	private final class InvalidAccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_INVALID")) {
				finish();
			}
		}
	}
}
