/*
 * Runs a script in a WebView's page after logging it, discarding any result.
 */
package com.jalsafen.rewardsredemption.webview;

import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.jalsafen.util.PerkLogger;

/**
 * Executor for running a script in the page loaded on the webview.
 */
class JavascriptExecutor {

    static public void executeJavascript(@NonNull final WebView webView, @NonNull final String script) {
        PerkLogger.d(TAG, "Executing javascript: " + script);
        // WebView calls must happen on its UI thread, so the work is posted there.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Before KitKat, evaluateJavascript is unavailable, so the script is loaded as a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    final String urlScript = "javascript:" + script;
                    webView.loadUrl(urlScript);
                }
            }
        });
    }

    private static final String TAG = JavascriptExecutor.class.getSimpleName();
}
