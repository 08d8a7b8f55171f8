package com.jalsafen.rewardsredemption.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jalsafen.request.util.DeviceInfoUtil;
import com.jalsafen.rewardsredemption.R;
import com.jalsafen.rewardsredemption.webview.ActivityHost;
import com.jalsafen.rewardsredemption.webview.WebAppBridge;
import com.jalsafen.util.PerkLogger;
import com.jalsafen.util.reference.PerkWeakReference;

public class RewardsRedemptionWebView extends FrameLayout {

    /*
     * A public interface to be implemented by the activity using web view
     */

    public interface ActivityCallback extends ActivityHost {

        void setPageProgress(int progress);
    }

    /*
     * Tag to be used for logging
     */
    private static final String TAG = RewardsRedemptionWebView.class.getSimpleName();

    private WebView webView = null;
    private ProgressBar loadingIndicator = null;

    private String url = null;

    private PerkWeakReference<ActivityCallback> callback = null;

    public RewardsRedemptionWebView(Context context) {
        super(context);
        initView(context);
    }

    public RewardsRedemptionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RewardsRedemptionWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RewardsRedemptionWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /*
     * This method is used to initialize the view
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_rewards_redemption_web_app_web_view, this, true);
        webView = (WebView)view.findViewById(R.id.web_view);
        loadingIndicator = (ProgressBar)view.findViewById(R.id.loading_indicator);

        loadingIndicator.setVisibility(VISIBLE);
    }

    /*
     * This method is called to load URL in the web view
     */
    private void loadUrl(@NonNull String url) {
        boolean hasError = TextUtils.isEmpty(url);

        if (!hasError) {
            webView.loadUrl(url);
        }
    }

    /*
     * Web view client that hides the loading indicator once the requested page has finished loading
     */
    private class RedemptionWebViewClient extends WebViewClient {

        private boolean pageLoaded = false;

        /*
         * Compares 2 URLs for mismatch.
         * This method gives a check for the below possible errors too.
         *  - URL host mismatch
         *  - URL path mismatch
         *  - URL fragment mismatch
         *  - Query mismatch
         */

        private boolean isSameUrl(String url1, String url2) {

            // Assume both the URLs are not parsed.

            boolean isSame = false;

            boolean isUrl1Empty = TextUtils.isEmpty(url1);
            boolean isUrl2Empty = TextUtils.isEmpty(url2);

            if (isUrl1Empty && isUrl2Empty) {

                isSame = true;
            }
            else if (!isUrl1Empty && !isUrl2Empty) {

                // Both URLs are valid. Parse them.

                Uri uri1 = Uri.parse(url1);
                Uri uri2 = Uri.parse(url2);

                // Compare host name

                String uri1Host = uri1.getHost();
                String uri2Host = uri2.getHost();

                boolean isUri1HostEmpty = TextUtils.isEmpty(uri1Host);
                boolean isUri2HostEmpty = TextUtils.isEmpty(uri2Host);

                if (isUri1HostEmpty && isUri2HostEmpty) {

                    isSame = true;
                }
                else if (!isUri1HostEmpty && !isUri2HostEmpty) {

                    isSame = uri1Host.equals(uri2Host);
                }

                if (isSame) {

                    // Host names are same. Compare path.

                    String uri1Path = uri1.getPath();
                    String uri2Path = uri2.getPath();

                    // One case of empty is invalid here. Both of them are empty
                    // or both of
                    // them are non-empty

                    isSame = false;
                    boolean isUri1PathEmpty = TextUtils.isEmpty(uri1Path);
                    boolean isUri2PathEmpty = TextUtils.isEmpty(uri2Path);

                    if (isUri1PathEmpty && isUri2PathEmpty) {

                        isSame = true;
                    }
                    else if (!isUri1PathEmpty && !isUri2PathEmpty) {

                        isSame = uri1Path.equals(uri2Path);
                    }

                    if (isSame) {

                        // Paths are same. Compare query.

                        String uri1Query = uri1.getQuery();
                        String uri2Query = uri2.getQuery();

                        // One case of empty is invalid here. Both of them are empty
                        // or both of
                        // them are non-empty

                        isSame = false;
                        boolean isUri1QueryEmpty = TextUtils.isEmpty(uri1Query);
                        boolean isUri2QueryEmpty = TextUtils.isEmpty(uri2Query);

                        if (isUri1QueryEmpty && isUri2QueryEmpty) {

                            isSame = true;
                        }
                        else if (!isUri1QueryEmpty && !isUri2QueryEmpty) {

                            isSame = uri1Query.equals(uri2Query);
                        }

                        if (isSame) {

                            // Query is same. Compare fragment.

                            String uri1Fragment = uri1.getFragment();
                            String uri2Fragment = uri2.getFragment();

                            // One case of empty is invalid here. Both of them are empty
                            // or both of
                            // them are non-empty

                            isSame = false;
                            boolean isUri1FragmentEmpty = TextUtils.isEmpty(uri1Fragment);
                            boolean isUri2FragmentEmpty = TextUtils.isEmpty(uri2Fragment);

                            if (isUri1FragmentEmpty && isUri2FragmentEmpty) {

                                isSame = true;
                            }
                            else if (!isUri1FragmentEmpty && !isUri2FragmentEmpty) {

                                isSame = uri1Fragment.equals(uri2Fragment);
                            }
                        }
                    }
                }
            }

            return isSame;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (!pageLoaded) {

                // Check if the page is the one that did start for loading

                boolean isPageLoaded = false;

                isPageLoaded = isSameUrl(url, RewardsRedemptionWebView.this.url);

                if (isPageLoaded) {

                    pageLoaded = true;

                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {

                            loadingIndicator.setVisibility(GONE);
                        }
                    });
                }
            }
        }
    }

    /*
     * Chrome client that logs console messages and reports page load progress
     * to the activity hosting the feature
     */
    private class RedemptionWebChromeClient extends WebChromeClient {

        // Handle console messages
        @Override
        public boolean onConsoleMessage(@NonNull ConsoleMessage cmsg) {
            PerkLogger.d(TAG, cmsg.message() + " -- From line "
                    + cmsg.lineNumber() + " of "
                    + cmsg.sourceId());

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            ActivityCallback actualCallback = null;

            if (callback != null) {
                actualCallback = callback.get();
            }

            if (actualCallback == null) {
                // Activity callback is not implemented
                PerkLogger.logErrorOrThrow(TAG, "Calling activity has not "
                        + "implemented by activity callbacks.");

                if (callback != null) {
                    // Clear weak reference
                    callback.clear();
                    callback = null;
                }
            } else {
                // Set the progress on the activity
                actualCallback.setPageProgress(newProgress * 100);

                if (newProgress == 100) {
                    // Hide loading indicator
                    loadingIndicator.setVisibility(GONE);
                }
            }
        }
    }

    /*
     * Public interface used by the activities using redemption web app
     */

    /*
     * This method will load the given URL in the web app web view
     */
    public void loadPage(@NonNull String url) {

        boolean isValid = !TextUtils.isEmpty(url);

        if (isValid) {

            this.url = url;

            loadUrl(this.url);
        }
        else {
            PerkLogger.logErrorOrThrow(TAG, "Invalid URL is requested for "
                    + "loading in the page. URL:" + url);
        }
    }

    /*
     * This method will go back in the HTML
     */
    public boolean goBack() {

        boolean isHandledBack = false;

        // Check and see whether web view can go back.
        if (webView.canGoBack()) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();

            if (webBackForwardList != null) {
                int index = webBackForwardList.getCurrentIndex();

                // The zeroth index is for the original page loaded during configuration.
                // Only when index is greater than zero, have a valid page to go back.

                if (index > 0) {

                    webView.goBack();

                    isHandledBack = true;
                }
            }
        }

        return isHandledBack;
    }

    /*
     * This method is used to signal web view.
     * It is just called from onPause method of the activity
     */
    public void pauseWebView() {
        try {
            webView.onPause();
        }
        catch (Exception excep) {
            PerkLogger.e(TAG, "Error while pausing web view.", excep);
        }
    }

    /*
     * This method is used to signal web view.
     * IT is just called from onResume method of the activity
     */
    public void resumeWebView() {
        try {
            webView.onResume();
        }
        catch (Exception excep) {
            PerkLogger.e(TAG, "Error while resuming web view.", excep);
        }
    }

    /*
     * This method is used to destroy the web view.
     * It is just called from onDestroy method of the activity.
     */
    public void destroyWebView() {
        try {
            webView.stopLoading();
            webView.destroy();
        }
        catch (Exception excep) {
            PerkLogger.e(TAG, "Error while destroying web view.", excep);
        }
    }

    /*
     * Do configuration of web view
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void configureWebView() {

        // Clear the cache, history, etc.

        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);

        String deviceInfo = DeviceInfoUtil.INSTANCE.getDeviceInfo(getContext());
        WebAppBridge webScriptInterface = new WebAppBridge(deviceInfo, callback.get());
        webView.addJavascriptInterface(webScriptInterface, "androidwebscriptinterface");
        PerkLogger.d(TAG, "Injected Javascript interface: " + webScriptInterface);

        webView.setWebViewClient(new RedemptionWebViewClient());
        webView.setWebChromeClient(new RedemptionWebChromeClient());
    }

    @NonNull
    public WebView getWebView() {
        return webView;
    }

    public void setActivityCallback(@NonNull ActivityCallback callback) {
        this.callback = new PerkWeakReference<>(callback);
    }
}
