/*
 * Logs errors through PerkLogger and, when a WebView is given, repeats the message in the page's
 * JavaScript console through JavascriptExecutor. logError is logErrorWithThrowable with no
 * throwable, while logThrowable logs with PerkLogger.e and sends no stack trace to the console.
 */
package com.jalsafen.rewardsredemption.webview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.jalsafen.util.PerkLogger;

/**
 * Logger to output error level logs and mirror them to the webview console.
 */
public class WebViewLogger {

    public static void logError(
            @Nullable final WebView webView, @NonNull final String tag, final String message) {
        logErrorWithThrowable(webView, tag, message, null);
    }

    public static void logErrorWithThrowable(
            @Nullable final WebView webView, @NonNull final String tag,
            final String message, final Throwable throwable) {
        // Any Exception from logErrorOrThrow is swallowed, so the console step still runs.
        try {
            PerkLogger.logErrorOrThrow(tag, message, throwable);
        } catch (final Exception exception) {
            // Do nothing
        }

        // With a null WebView only the native log is written; WebAppBridge passes null when its
        // host is gone.
        if (webView == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder("console.error(\"");
        sb.append(message).append("\"); ");
        sb.append("console.trace();");
        JavascriptExecutor.executeJavascript(webView, sb.toString());
    }

    public static void logThrowable(
            @Nullable final WebView webView, @NonNull final String tag,
            final String message, final Throwable throwable) {
        PerkLogger.e(tag, message, throwable);
        if (webView == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder("console.error(\"");
        sb.append(message).append("\");");
        JavascriptExecutor.executeJavascript(webView, sb.toString());
    }
}
