/*
 * Loads the redemption page for one reward in a WebView; the URL is AppConstants.REDEEM_URL
 * followed by the redeemType and redeemID extras. When an email is stored, the email, user id and
 * access token are set as cookies on that URL before it loads. Links open inside the WebView,
 * except perklogout:, which logs out, opens the login screen and finishes with result 4001. Back
 * walks the WebView history first, broadcasts can close the screen, and onDestroy unregisters the
 * receivers and tears down the WebView.
 */
package com.obdarex.perkprizemob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.custom.LoginSignup;
import com.obdarex.perkprizemob.utils.Utils;

public class RedeemWebview extends Activity {

	WebView webview;
	String id = "";
	String type = "";
	private FinishReceiver finishReceiver;
	private InvalidAccessReceiver invalidAccessReceiver;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Receiver to finish the activity...
		finishReceiver = new FinishReceiver();
		registerReceiver(finishReceiver, new IntentFilter(
				"PERKPRIZEMOB.ACTION_FINISH"));

		// Receiver for invalid access receive
		invalidAccessReceiver = new InvalidAccessReceiver();
		registerReceiver(invalidAccessReceiver, new IntentFilter(
				"PERKPRIZEMOB.ACTION_INVALID"));
		
		setContentView(R.layout.jlwebview);

		Intent redeemIntent = getIntent();
		// The launching intent must carry extras. A missing key gives null, which string
		// concatenation turns into "null" in the URL.
		id = redeemIntent.getExtras().getString("redeemID");
		type = redeemIntent.getExtras().getString("redeemType");

		webview = (WebView) findViewById(R.id.webView);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		setProgressBarIndeterminateVisibility(true);
		
		// The app's internal marker and version name are added to the default agent, so the server
		// can tell requests come from the app.
		webview.getSettings().setUserAgentString(
				webview.getSettings().getUserAgentString()
						+ AppConstants.USER_AGENT_INTERNAL
						+ Utils.pInfo.versionName);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The method returns true for every URL, so the WebView never handles a navigation
				// by itself. Every URL other than logout is reloaded into this same view with the
				// spinner shown.
				if (url.equals("perklogout:")) {

					LoginSignup call = new LoginSignup(RedeemWebview.this);
					call.logoutCall();

					Intent intent = new Intent(RedeemWebview.this,
							LoginActivity.class);
					RedeemWebview.this.startActivity(intent);
					// The result is set before finish so that the caller receives 4001.
					setResult(4001);
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				} else {
					setProgressBarIndeterminateVisibility(true);
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The spinner is hidden whenever any page finishes, including pages reached by
				// following links.
				RedeemWebview.this.setProgressBarIndeterminateVisibility(false);
				setProgressBarVisibility(false);
				
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				if (url.contains("jalsafen.com/perk/redeem")) {
				}
				return null;
			}
		});

		if (Utils.isNetworkAvailable(RedeemWebview.this)) {
			setProgressBarIndeterminateVisibility(true);
			try {
				String email_id = Utils.sharedPreferences.getString("prefEmailId", "");
				// Cookies are set only for a user with a stored email. Any exception is swallowed,
				// and the page still loads, just without cookies.
				if (email_id.length() > 0) {
					String user_id = Utils.sharedPreferences.getString("prefUserId", "");
					String access_token = Utils.sharedPreferences.getString("prefAccess_token", "");
					CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webview.getContext());
					CookieManager cookieManager = CookieManager.getInstance();
		            cookieManager.setAcceptCookie(true);
		            // Each setCookie call adds one name=value pair for the exact URL loaded below;
		            // for example, a type of "gift" and an id of "12" give REDEEM_URL/gift/12.
		            cookieManager.setCookie(AppConstants.REDEEM_URL+"/"+type+"/"+id, "email="+email_id);
		            cookieManager.setCookie(AppConstants.REDEEM_URL+"/"+type+"/"+id, "id="+user_id);
		            cookieManager.setCookie(AppConstants.REDEEM_URL+"/"+type+"/"+id, "token="+access_token);
		            // sync writes the cookies to storage before the load below.
		            cookieSyncManager.sync();
				}
			} catch (Exception e) {
				
			}
			String strUrl = AppConstants.REDEEM_URL + "/" + type + "/" + id;
			webview.loadUrl(strUrl);
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Connection!",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first steps through pages visited inside the WebView and closes the activity only
		// when there is no history left.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, home included, closes the screen.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();

		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
				unregisterReceiver(finishReceiver);
				unregisterReceiver(invalidAccessReceiver);
				// The page is blanked and paused before destroy (its own pause: pauseTimers would
				// stop every WebView's timers). The field is set to null afterward so this block
				// cannot run twice.
				if (webview != null) {
					webview.setVisibility(View.INVISIBLE);
					webview.clearHistory();
					webview.clearCache(true);
					webview.loadUrl("about:blank");
					webview.freeMemory();
					webview.onPause();
					webview.destroy();
					webview = null;
				}
		} catch (Exception e) {
			e.printStackTrace();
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

	private final class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("PERKPRIZEMOB.ACTION_FINISH")) {
				finish();
			}
		}
	}

}
