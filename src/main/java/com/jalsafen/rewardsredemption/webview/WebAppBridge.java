package com.jalsafen.rewardsredemption.webview;

import static com.jalsafen.rewardsredemption.RewardsRedemptionController.ACTION_ORDER_PERK_PLASTIK;
import static com.jalsafen.rewardsredemption.RewardsRedemptionController.ACTION_POINTS_UPDATED;
import static com.jalsafen.rewardsredemption.RewardsRedemptionController.EXTRA_KEY_POINTS;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalsafen.util.reference.PerkWeakReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface providing communication between web application's JavaScript API and Android's
 * native application. It provides data to web application or allows web application to perform
 * specific operations on the native app.
 */
public class WebAppBridge {

    public WebAppBridge(@NonNull final String deviceInfo, @NonNull final ActivityHost activityHost) {
        this.deviceInfo = deviceInfo;
        activityRef = new PerkWeakReference<>(activityHost);
    }

    /**
     * Provides device information.
     *
     * @return Device information.
     */
    @JavascriptInterface
    @NonNull
    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Provides client's active network information.
     *
     * @return Active network information.
     */
    @JavascriptInterface
    @NonNull
    public String getNetworkInfo() {
        final Map<String, String> networkInfo = new HashMap<>();

        final ActivityHost activityHost = activityRef.get();
        if (activityHost == null) {
            WebViewLogger.logError(
                    null, TAG, "Callback for getting instance of activity is " +
                            "not valid any more.");
            return buildFallbackInfo(networkInfo);
        }

        final Activity activity = activityHost.getActivity();
        final NetworkInfo activeNetwork =
                getActiveNetwork(activity);
        if (activeNetwork == null) {
            return buildFallbackInfo(networkInfo);
        }

        networkInfo.put("network", activeNetwork.getTypeName());
        networkInfo.put("carrier", getCarrierName(activity, activeNetwork));
        return toJson(networkInfo);
    }

    /**
     * Create a fall back for {@link #getNetworkInfo()} if any of the network
     * information is not available.
     *
     * @param networkInfo Retrieved networkInfo information.
     *
     * @return Network information with empty values as JSON.
     */
    private String buildFallbackInfo (@NonNull final Map<String, String> networkInfo) {
        networkInfo.put("network", null);
        networkInfo.put("carrier", null);

        return toJson(networkInfo);
    }

    /**
     * Determines carrier name based on network type. Only {@code ConnectivityManager.TYPE_MOBILE}
     * and {@code ConnectivityManager.TYPE_WIMAX} are considered; any other network type gives
     * {@code null}.
     *
     * @param activity {@link Activity} from which this method is being called.
     * @param activeNetwork Connected network information.
     *
     * @return Carrier information.
     */
    @Nullable
    private String getCarrierName(@NonNull final Activity activity, @NonNull NetworkInfo activeNetwork) {
        String carrier = null;
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                break;
            // Type WIFI does not contain any value for carrier.
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIMAX:
                final TelephonyManager telephonyManager =
                        (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null) {
                    break;
                }
                carrier = telephonyManager.getNetworkOperatorName();
                break;
        }

        return carrier;
    }

    /**
     * Extract the active network information.
     *
     * @param activity Activity instance.
     *
     * @return Active network object if available.
     */
    @Nullable
    private NetworkInfo getActiveNetwork(@NonNull final Activity activity) {
        final ConnectivityManager connManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager == null) {
            return null;
        } else {

            final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            return (activeNetwork == null) || !activeNetwork.isConnected() ? null : activeNetwork;
        }
    }

    /**
     * Provide data in JSON representation.
     *
     * @param webAppData Data for the web experience in the form of a hash map.
     *
     * @return Data as a JSON string.
     */
    private String toJson(@NonNull final Map<String, String> webAppData) {
        final Gson gson = new Gson();
        final TypeToken<Map<String, String>> typeToken =
                new TypeToken<Map<String, String>>() {};
        return gson.toJson(webAppData, typeToken.getType());
    }

    /**
     * Test interface that returns {@code true} to indicate that the bridge is configured on
     * the application.
     *
     * @return {@code true} to indicate that the bridge is configured on the application.
     */
    @JavascriptInterface
    public boolean test(){
        return true;
    }

    /**
     * Finishes the current activity.
     *
     * @return {@code true} if there is a callback registered for finishing the current activity.
     * Otherwise {@code false}.
     */
    @JavascriptInterface
    public boolean closeWebview() {
        final ActivityHost activityHost = activityRef.get();
        if (activityHost == null) {
            WebViewLogger.logError(
                    null, TAG, "Callback for getting instance of activity is " +
                    "not valid any more.");
            return false;
        }

        activityHost.onCloseRequested(true);
        return true;
    }

    /**
     * Notification from the web page with updated points.
     *
     * @param points Updated points.
     */
    @JavascriptInterface
    public void onPointsUpdated(final long points) {
        final ActivityHost activityHost = activityRef.get();
        if (activityHost == null) {
            WebViewLogger.logError(null, TAG,
                    "Callback for notifying points update is not available.");
            return;
        }

        final Activity activity = activityHost.getActivity();
        final Intent intent = new Intent(ACTION_POINTS_UPDATED);
        intent.putExtra(EXTRA_KEY_POINTS, points);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
    }

    @JavascriptInterface
    public boolean orderPerkPlastik() {
        final ActivityHost activityHost = activityRef.get();
        if (activityHost == null) {
            WebViewLogger.logError(null, TAG,
                    "Callback for getting instance of activity is not valid any more.");
            return false;
        }
        try {
            final Activity activity = activityHost.getActivity();
            final PackageManager pkgManager = activity.getPackageManager();
            final Intent intent = new Intent(ACTION_ORDER_PERK_PLASTIK);
            intent.setPackage(activityHost.getActivity().getPackageName());
            final ResolveInfo resolveActivity = pkgManager.resolveActivity(intent, 0);
            if (resolveActivity == null) {
                return false;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            });
            return true;
        } catch (final ActivityNotFoundException anfe) {
            WebViewLogger.logThrowable(
                    activityHost.getWebView(), "SpendPointsActivity",
                    "There is no activity to handle the action for ordering perk plastik.", anfe);
            return false;
        }
    }

    @JavascriptInterface
    public boolean openLinkExt(@Nullable final String url) {
        final ActivityHost activityHost = activityRef.get();
        if (activityHost == null) {
            WebViewLogger.logError(null, TAG,
                    "Callback for getting instance of activity is not valid any more.");
            return false;
        }

        final WebView webView = activityHost.getWebView();
        if (TextUtils.isEmpty(url)) {
            WebViewLogger.logError(webView, TAG,
                    "URL provided to open in external app is invalid. URL: " + url);
            return false;
        }
        try {
            final Activity activity = activityHost.getActivity();
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startActivity(intent);
                    } catch (final ActivityNotFoundException anfe) {
                        WebViewLogger.logThrowable(
                                webView, TAG, "No intent is fount to open url: " + url, anfe);
                    }
                }
            });
            return true;
        } catch (final NullPointerException npe) {
            WebViewLogger.logThrowable(
                    webView, TAG, "URL provided to open in external app is invalid. URL: " + url, npe);
            return false;
        } catch (final ActivityNotFoundException anfe) {
            WebViewLogger.logThrowable(
                    webView, TAG, "No intent is fount to open url: " + url, anfe);
            return false;
        }
    }

    @JavascriptInterface
    public boolean showDialog(@Nullable final String title, @Nullable final String message,
                              @Nullable final String buttonLabel, @Nullable final String callback) {
        final ActivityHost activityHost = activityRef.get();
        if (activityHost == null) {
            WebViewLogger.logError(null, TAG,
                    "Callback for getting instance of activity is not valid any more.");
            return false;
        }

        final WebView webView = activityHost.getWebView();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
            WebViewLogger.logError(webView, TAG,
                    "Both title and message for the dialog are empty.");
            return false;
        }

        if (TextUtils.isEmpty(buttonLabel)) {
            WebViewLogger.logError(webView, TAG, "Text for the button is empty.");
            return false;
        }

        // The bridge is called on its own thread: the dialog is built and shown on the UI thread.
        activityHost.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activityHost.getActivity());
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                if (!TextUtils.isEmpty(message)) {
                    builder.setMessage(message);
                }
                builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog
                        dialog.dismiss();

                        // Execute any action on the close of the dialog.
                        if (!TextUtils.isEmpty(callback)) {
                            final StringBuilder javascriptSb = new StringBuilder().append("(");
                            javascriptSb.append(callback).append(")();");
                            JavascriptExecutor.executeJavascript(webView, javascriptSb.toString());
                        }
                    }
                }).setCancelable(false).create().show();
            }
        });
        return true;
    }

    /**
     * Interact with caller activity, example:
     * to set the title of the activity.
     */
    private final PerkWeakReference<ActivityHost> activityRef;

    /**
     * Device information to be provided to the backend for API calls.
     */
    private final String deviceInfo;

    private static final String TAG = WebAppBridge.class.getSimpleName();
}
