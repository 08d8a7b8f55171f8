package com.obdarex.perkprizemob;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.async.AssignUserDevice;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.LoginSignup;
import com.obdarex.perkprizemob.custom.WebService;
import com.obdarex.perkprizemob.custom.WebServiceResponse;
import com.obdarex.perkprizemob.fragments.BuyTokensFragment;
import com.obdarex.perkprizemob.fragments.EarnPointsFragment;
import com.obdarex.perkprizemob.fragments.EarnTokensFragment;
import com.obdarex.perkprizemob.fragments.RewardsFragment;
import com.obdarex.perkprizemob.fragments.SweepstakesFragment;
import com.obdarex.perkprizemob.gcm.GCM;
import com.obdarex.perkprizemob.utils.Utils;
import com.jalsafen.rewardsredemption.RewardsRedemptionController;

import org.json.JSONObject;

/**
 * Main screen: the five sections, shown one at a time with hide/show so that each loads in
 * onHiddenChanged(false). Opens the section or page named by a perkprizemob:// link in its
 * intent data.
 */
public class MainActivity extends Activity {
	/**
	 * The running instance, for the static selectMenuItem.
	 */
	static MainActivity mActivity;
	RewardsFragment rewardsFragment = new RewardsFragment();
	SweepstakesFragment sweepstakesFragment = new SweepstakesFragment();
	EarnPointsFragment earnPointsFragment = new EarnPointsFragment();
	/**
	 * Indexed by section: 0 rewards, 1 sweepstakes, 2 earn points, 3 earn tokens, 4 buy tokens.
	 */
	Fragment[] fragments = { rewardsFragment, sweepstakesFragment, earnPointsFragment,
			new EarnTokensFragment(), new BuyTokensFragment() };
	private InvalidAccessReceiver invalidAccessReceiver = new InvalidAccessReceiver();
	private PointsUpdatedReceiver pointsUpdatedReceiver = new PointsUpdatedReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mActivity = this;
		final LinearLayout main_sections = (LinearLayout) findViewById(R.id.main_sections);
		for (int i = 0; i < main_sections.getChildCount(); i++) {
			main_sections.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectMenuItem(main_sections.indexOfChild(v));
				}
			});
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		for (Fragment fragment : fragments)
			ft.add(R.id.main_container, fragment).hide(fragment);
		ft.commit();
		selectMenuItem(openLink(getIntent()));

		registerReceiver(invalidAccessReceiver, new IntentFilter("PERKPRIZEMOB.ACTION_INVALID"));
		LocalBroadcastManager.getInstance(this).registerReceiver(pointsUpdatedReceiver,
				new IntentFilter(RewardsRedemptionController.ACTION_POINTS_UPDATED));
		if (Utils.sharedPreferences.getString("prefAccess_token", "").length() > 0) {
			new AssignUserDevice(this).execute();
			new GetUserPoints().execute();
			GCM.init();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		selectMenuItem(openLink(intent));
	}

	/**
	 * Shows the section at position and hides the others. The hide runs first on its own, so a
	 * section shown again still gets onHiddenChanged(false) and handles a new pending id.
	 */
	public static void selectMenuItem(int position) {
		FragmentManager fm = mActivity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment fragment : mActivity.fragments)
			ft.hide(fragment);
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
		fm.beginTransaction().show(mActivity.fragments[position]).commitAllowingStateLoss();
		LinearLayout main_sections = (LinearLayout) mActivity.findViewById(R.id.main_sections);
		for (int i = 0; i < main_sections.getChildCount(); i++)
			main_sections.getChildAt(i).setEnabled(i != position);
	}

	/**
	 * Called by WaterfallAsync when fyber heads the earn-points waterfall.
	 */
	public void checkForAdSdk() {
		earnPointsFragment.startFyberVideoAd();
	}

	/**
	 * Reads perkprizemob://page:NAME[:ID] or perkprizemob://url:URL from the intent data, passes
	 * any id to its section and returns the section to show (0 when there is no known page).
	 */
	private int openLink(Intent intent) {
		String link = intent.getDataString();
		if (link == null)
			return 0;
		if (link.startsWith("perkprizemob://url:")) {
			Intent webIntent = new Intent(this, Webview_Activity.class);
			webIntent.putExtra("url", link.substring(19));
			webIntent.putExtra("title", getString(R.string.app_name));
			startActivity(webIntent);
			return 0;
		}
		if (!link.startsWith("perkprizemob://page:"))
			return 0;
		String[] page = link.substring(20).split(":", 2);
		String id = page.length > 1 ? page[1] : "";
		if (page[0].equals("giftcards")) {
			rewardsFragment.setGiftCardId(id);
		} else if (page[0].equals("rewards")) {
			rewardsFragment.isOtherPerkActive = true;
			rewardsFragment.setOtherRewardsId(id);
		} else if (page[0].equals("sweepstakes")) {
			sweepstakesFragment.setSweepstakeId(id);
			return 1;
		} else if (page[0].equals("earnpoints")) {
			return 2;
		} else if (page[0].equals("earntokens")) {
			return 3;
		} else if (page[0].equals("buytokens")) {
			return 4;
		}
		return 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_howToPlay) {
			startActivity(new Intent(this, TutorialActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_logOut) {
			logout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends the session and shows the login screen.
	 */
	private void logout() {
		new LoginSignup(this).logoutCall();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(invalidAccessReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pointsUpdatedReceiver);
	}

	/**
	 * An invalid session (a 401 anywhere) logs out once.
	 */
	private final class InvalidAccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isFinishing())
				logout();
		}
	}

	/**
	 * Stores the balance sent by the redemption web page.
	 */
	private final class PointsUpdatedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.editor.putString("perkAvailableCurrency", String.valueOf(
					intent.getLongExtra(RewardsRedemptionController.EXTRA_KEY_POINTS, 0)));
			Utils.editor.commit();
		}
	}

	/**
	 * Stores the signed-in user's points balance, which Redeem and Buy tokens check. Any answer
	 * but success keeps the stored value.
	 */
	private static final class GetUserPoints extends AsyncTask<String, Void, WebServiceResponse> {
		@Override
		protected WebServiceResponse doInBackground(String... args) {
			return WebService.getAPIResponse(AppConstants.USER_POINTS
					+ Utils.sharedPreferences.getString("prefAccess_token", ""));
		}

		@Override
		protected void onPostExecute(WebServiceResponse result) {
			try {
				JSONObject jObject = new JSONObject(result.responseString);
				if (jObject.getString("status").equals("success")) {
					Utils.editor.putString("perkAvailableCurrency",
							jObject.getJSONObject("data").getString("points"));
					Utils.editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
