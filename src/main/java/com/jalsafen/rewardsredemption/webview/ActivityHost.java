package com.jalsafen.rewardsredemption.webview;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.webkit.WebView;

/**
 * Defines all requisite interactions between webview and the hosting activity.
 */
public interface ActivityHost {
    /**
     * Retrieve webview instance to execute scripts.
     *
     * @return Instance of webview hosted in the activity.
     */
    @NonNull
    WebView getWebView();

    /**
     * Retrieve current activity instance.
     *
     * @return Current host activity instance.
     */
    @NonNull
    Activity getActivity();

    /**
     * Requests the host activity to close.
     */
    void onCloseRequested(boolean isClosedFromNative);
}
