package com.jalsafen.rewardsredemption;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.jalsafen.rewardsredemption.view.RewardsRedemptionWebView;
import com.jalsafen.util.PerkLogger;

/**
 * Activity that hosts a webview to render rewards redemption web
 * experience.
 */
public class RewardsWebViewActivity
        extends AppCompatActivity
        implements RewardsRedemptionWebView.ActivityCallback {

    /**
     * WebView view for displaying web content.
     */
    private RewardsRedemptionWebView webView = null;
    /**
     * URL to load in the webview.
     */
    private String pageUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = RewardsRedemptionController.INSTANCE.getTheme();
        if (theme > 0) {
            setTheme(theme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.perk_reward_redemption_activity_webview);

        webView = (RewardsRedemptionWebView) findViewById(R.id.rewards_redemption_web_view);
        assert (webView != null);
        //Register callbacks
        webView.setActivityCallback(this);

        final Intent intent = getIntent();
        handleIntent(intent);

        webView.configureWebView();
        webView.loadPage(pageUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseWebView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeWebView();
        }
    }

    @Override
    public void setPageProgress(int value) {
        setProgress(value);
    }

    @Override
    public void onCloseRequested(boolean isClosedFromNative) {
        // Make sure close operations are happening on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeActivity();
            }
        });
    }

    @Override
    @NonNull
    public WebView getWebView() {
        return webView.getWebView();
    }

    @Override
    @NonNull
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isProcessed;
        switch (item.getItemId()) {
            // Respond to back arrow in toolbar by closing the activity.
            case android.R.id.home:
                closeActivity();
                isProcessed = true;
                break;
            // Any other selected menu item than just back arrow in toolbar
            default:
                isProcessed = super.onOptionsItemSelected(item);
        }
        return isProcessed;
    }

    @Override
    public void onBackPressed() {
        if(!webView.goBack()) {
            closeActivity();
        }
    }

    /**
     * Process passed intent details for rendering rewards redemption web page.
     *
     * @param intent Intent with page data for rendering in the web view.
     */
    private void handleIntent(@NonNull final Intent intent) {
        final Bundle bundleExtras = intent.getExtras();
        if (bundleExtras == null) {
            PerkLogger.logErrorOrThrow("ViggleWebViewActivity",
                 "Enough information is not passed with the intent for rendering rewards " +
                 "redemption web page.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (bundleExtras.containsKey("page_url")) {
            pageUrl =
                    bundleExtras.getString("page_url");
            if (TextUtils.isEmpty(pageUrl)) {
                PerkLogger.logErrorOrThrow("ViggleWebViewActivity",
                        "Invalid page URL is passed for the page");
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Close activity and clean any allocated resources.
     */
    private void closeActivity() {
        webView.destroyWebView();
        finish();
    }
}
