/*
 * Confirms a sweepstake entry and submits it, using the title, id, entry count, unit price and
 * currency passed in as extras. Tapping Continue first runs geoLocation, which fetches the user's
 * location. For country "CA" the user must pick the rb_sweeps_que_5 option in a question dialog;
 * otherwise sweepstakesEnter posts the entry at once. Both tasks read the activity's extras
 * through its fields, and sweeps_id carries the id from geoLocation's background step to its
 * result step. A 401 reply is broadcast as PERKPRIZEMOB.ACTION_INVALID, which this activity's own
 * receiver answers by finishing.
 */
package com.obdarex.perkprizemob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.utils.Utils;

import org.json.JSONObject;

public class SweepsContinueActivity extends Activity implements View.OnClickListener {
	Button sweeps_continue_close, btn_sweeps_Continue;
	TextView tv_stakesContinue_header, tv_stakesContinue_title, sTakesContinueText;
	private FinishReceiver finishReceiver;
	private InvalidAccessReceiver invalidAccessReceiver;
	/**
	 * Filled from the launching Intent in onCreate; any of them becomes null when its extra is
	 * absent, since getStringExtra returns null for a missing key.
	 */
	String entries = "", title = "", sweepstake_id = "", sweepsPrice = "", sweepsType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sweepstakes_continue);
		Intent sweepsIntent = getIntent();
		title = sweepsIntent.getStringExtra("title");
		sweepstake_id = sweepsIntent.getStringExtra("sweepstake_id");
		entries = sweepsIntent.getStringExtra("entries");
		sweepsPrice = sweepsIntent.getStringExtra("sweepsPrice");
		sweepsType = sweepsIntent.getStringExtra("sweepsType");

		sweeps_continue_close = (Button) findViewById(R.id.sweeps_continue_close);
		btn_sweeps_Continue = (Button) findViewById(R.id.btn_sweeps_Continue);
		tv_stakesContinue_header = (TextView) findViewById(R.id.tv_stakesContinue_header);
		tv_stakesContinue_title = (TextView) findViewById(R.id.tv_stakesContinue_title);
		sTakesContinueText= (TextView) findViewById(R.id.sTakesContinueText);
		// Chooses the explanatory text by currency: any value other than "points", ignoring case,
		// gets the token text.
		if (sweepsType.equalsIgnoreCase("points")) {
			sTakesContinueText.setText(R.string.sTakesContinuePointText);

		} else {
			sTakesContinueText.setText(R.string.sTakesContinueTokenText);
		}

		// Example: entries "5" and sweepsPrice "20" with type "points" give "You are submitting 5
		// Entries" and, on a new line from the <br>, "worth 100 points for a". A count of 1 or
		// less uses the singular "Entry".
		try {
			int nEntery = Integer.parseInt(entries);
			int nSweepsPrice = Integer.parseInt(sweepsPrice);

			if (nEntery > 1) {
				tv_stakesContinue_header.setText((Html.fromHtml("You are submitting "+ nEntery + " Entries<br>worth " + (nSweepsPrice * nEntery) + " " + sweepsType + " for a")));
			} else {
				tv_stakesContinue_header.setText((Html.fromHtml("You are submitting "+ nEntery + " Entry<br>worth " + (nSweepsPrice * nEntery) + " " + sweepsType + " for a")));
			}

		} catch (Exception e) {
			// Header stays unset when the entry count or price is not numeric
		}

		tv_stakesContinue_title.setText(title);
		finishReceiver = new FinishReceiver();
		// Registered here and unregistered in onDestroy. Either broadcast finishes this screen, so
		// a 401 from sweepstakesEnter or any ACTION_FINISH broadcast closes it.
		this.registerReceiver(finishReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_FINISH"));
		invalidAccessReceiver = new InvalidAccessReceiver();
		this.registerReceiver(invalidAccessReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_INVALID"));

		btn_sweeps_Continue.setOnClickListener(this);
		// Closes on the first ACTION_DOWN rather than waiting for a full click, and returns true
		// to consume that event; other actions return false.
		sweeps_continue_close.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					finish();
					handled = true;
				}
				return handled;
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

		// The try keeps a failing unregister from crashing teardown; if the first call throws, the
		// second one is skipped.
		try {
			unregisterReceiver(finishReceiver);
			unregisterReceiver(invalidAccessReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btn_sweeps_Continue) {
			Utils.trackEvent("sweepstakes-submit-entry");
			// Submission always goes through the location check first, and geoLocation decides
			// whether to ask the question or start sweepstakesEnter directly.
			new geoLocation().execute(sweepstake_id);
		}
	}

	/**
	 * Posts the entry to SWEEPS_REDEEM behind a progress dialog the user cannot dismiss, then
	 * turns the JSON reply into a toast, an alert or an invalid-access broadcast.
	 */
	private class sweepstakesEnter extends AsyncTask<String, Void, WebServiceResponse> {
		ProgressDialog pdia;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(SweepsContinueActivity.this, android.R.style.Theme_Holo_Light);
			pdia = new ProgressDialog(contextThemeWrapper);
			pdia.setMessage("Submitting entry...");
			pdia.setCanceledOnTouchOutside(false);
			pdia.setCancelable(false);
			pdia.show();
		}

		@Override
		protected WebServiceResponse doInBackground(String... args) {
			// The args are not read; the id and the count come from the activity fields. Any
			// exception here, such as a non-numeric entries value in Integer.valueOf, yields null,
			// and onPostExecute then returns silently after dismissing the dialog.
			WebServiceResponse response = null;
			try {
				StringBuffer getparams = new StringBuffer();
				getparams.append("uuid=").append(sweepstake_id);
				getparams.append("&number_of_entries=").append(Integer.valueOf(entries));
				// When these preferences are missing, the token and the device id are sent as
				// empty strings.
				getparams.append("&access_token=").append(Utils.sharedPreferences.getString("prefAccess_token", ""));
				getparams.append("&device_identifier=").append(Utils.sharedPreferences.getString("device_id", ""));
				getparams.append("&product_identifier=").append("perk_aphone_prizemob");
				response = WebService.postAPIResponse(AppConstants.SWEEPS_REDEEM, getparams.toString(), true);
				Log.d("xyz","sweepstake tokens response. " + response.responseString);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(WebServiceResponse result) {
			if (pdia != null) {
				pdia.dismiss();
			}

			if (result == null) {
				return;
			}

			// A 401 is handled before any parsing. The broadcast reaches InvalidAccessReceiver
			// here and in SweepsDetailsActivity, so both screens finish.
			if (result.responseStatusCode == 401) {
				Intent invalidAccessIntent = new Intent("PERKPRIZEMOB.ACTION_INVALID");
				sendBroadcast(invalidAccessIntent);
			} else {
				try {
					JSONObject jObject = new JSONObject(result.responseString);
					// An "error" status shows the server message as a toast, and only
					// when "message" is present.
					if (jObject.has("status") && jObject.getString("status").equalsIgnoreCase("error")) {
						if (jObject.has("message")) {
							Toast.makeText(getApplicationContext(),	jObject.getString("message"), Toast.LENGTH_SHORT).show();
						}
					} else {
						// A non-error reply shows its "data" text in a dialog only when "data"
						// exists, and the status then picks the button. Without "data" nothing is
						// shown.
						if (jObject.has("data")) {
							final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(SweepsContinueActivity.this, android.R.style.Theme_Holo_Light_Dialog);
							final AlertDialog alertDialog =  new AlertDialog.Builder(contextThemeWrapper).create();
							alertDialog.setMessage(jObject.getString("data"));
							// A "fail" status offers to earn more tokens. That button sets result
							// code 2006 before finishing, so a caller that started this screen for
							// a result receives 2006.
							if (jObject.has("status") && jObject.getString("status").equalsIgnoreCase("fail")) {
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Earn More Tokens", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
										setResult(2006);
										finish();
									}
								});
								alertDialog.show();
							} else if (jObject.has("status") && jObject.getString("status").equalsIgnoreCase("success")) {
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								});
								alertDialog.show();
							} else {
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								});
								alertDialog.show();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches GEO_LOCATION and decides how the entry proceeds. If the request fails, the reply
	 * does not parse, or the status is not "success", no entry is submitted and the user sees no
	 * message.
	 */
	private class geoLocation extends AsyncTask<String, Void, String> {
		ProgressDialog pdia;
		String sweeps_id = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(SweepsContinueActivity.this,	android.R.style.Theme_Holo_Light);
			pdia = new ProgressDialog(contextThemeWrapper);
			pdia.setMessage("Loading...");
			pdia.setCanceledOnTouchOutside(false);
			pdia.setCancelable(false);
			pdia.show();
		}

		@Override
		protected String doInBackground(String... args) {
			String responseString = null;
			try {
				// Saved for onPostExecute, which passes it on when it starts sweepstakesEnter.
				sweeps_id = args[0];
				WebServiceResponse result = WebService.getAPIResponse(AppConstants.GEO_LOCATION);
				responseString = result.responseString;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pdia != null) {
				pdia.dismiss();
			}
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject.has("status") && jObject.getString("status").equalsIgnoreCase("success")) {
					// "data" and "geo" are read with getString and parsed again, which works
					// whether each is a nested object or its JSON text.
					JSONObject jData = new JSONObject(jObject.getString("data"));
					JSONObject jGeo = new JSONObject(jData.getString("geo"));
					// Entries from Canada must first answer the skill-testing question
					if (jGeo.has("country") && jGeo.getString("country").equalsIgnoreCase("CA")) {
						LayoutInflater inflater = (LayoutInflater) SweepsContinueActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						View dialoglayout = inflater.inflate(R.layout.sweeps_question, null);
						final RadioButton rb_sweeps_que_5 = (RadioButton) dialoglayout.findViewById(R.id.rb_sweeps_que_5);
						ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(SweepsContinueActivity.this, android.R.style.Theme_Holo_Light);
						AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
						// The empty listeners only make the dialog create its buttons. After
						// show(), getButton returns those buttons and their listeners are
						// replaced, so a wrong answer leaves the dialog open instead of the
						// default dismiss on click.
						builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.setView(dialoglayout);
						final AlertDialog dialog = builder.create();
						dialog.show();

						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only the rb_sweeps_que_5 option passes. Any other choice, or
								// none, shows a toast and keeps the dialog up for another try.
								if (rb_sweeps_que_5.isChecked()) {
									dialog.dismiss();
									new sweepstakesEnter().execute(sweeps_id);
								} else {
									Toast.makeText(getApplicationContext(),	"Please select a correct answer", Toast.LENGTH_SHORT).show();
								}
							}
						});

						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					} else {
						new sweepstakesEnter().execute(sweeps_id);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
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

	private final class InvalidAccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_INVALID")) {
				finish();
			}
		}
	}
}
