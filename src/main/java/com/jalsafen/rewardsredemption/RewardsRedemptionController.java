package com.jalsafen.rewardsredemption;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.jalsafen.request.util.EnvironmentUtil;
import com.jalsafen.request.util.EnvironmentUtil.Environment;

import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Controller class to handle ordering gift cards/points/etc. experiences in the user application.
 */
@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class RewardsRedemptionController {

    /**
     * Broadcasted action when points are updated.
     */
    public static final String ACTION_POINTS_UPDATED = "com.jalsafen.action.POINTS_UPDATED";

    /**
     * Extra key for points updated value.
     */
    public static final String EXTRA_KEY_POINTS = "com.jalsafen.key.POINTS";

    /**
     * Intent action for the activity that handles ordering Perk Plastik.
     */
    public static final String ACTION_ORDER_PERK_PLASTIK = "com.jalsafen.action.ORDER_PERK_PLASTIK";

    /**
     * Controller instance.
     */
    public static final RewardsRedemptionController INSTANCE =
            new RewardsRedemptionController();

    /**
     * Trigger webview to load web portal page for redeeming tokens.
     *
     * @param activity Activity that wants to open rewards redemption experience.
     *
     * @deprecated Use {@link #openWebPage(Activity, RewardsRedemptionPageType, String)} instead.
     */
    @Deprecated
    public void openTokensWebPage(@NonNull final Activity activity,
                                  @NonNull final String accessToken) {
        openWebPage(activity, RewardsRedemptionPageType.TOKENS, accessToken);
    }


    /**
     * Trigger webview to load the web page for redeeming points for tokens.
     *
     * @param activity Activity that wants to open rewards redemption experience.
     *
     * @deprecated Use {@link #openWebPage(Activity, RewardsRedemptionPageType, String)} instead.
     */
    @Deprecated
    public void openPointsWebPage(@NonNull final Activity activity,
                                  @NonNull final String accessToken) {
        openWebPage(activity, RewardsRedemptionPageType.POINTS, accessToken);
    }

    /**
     * Trigger webview to load a web page for redeeming a reward.
     *
     * @param activity Activity that wants to open rewards redemption experience.
     * @param pageType Type of page to open in the webview.
     * @param accessToken Access token for authenticating the user with the backend.
     *
     * @see #openWebPage(Activity, RewardsRedemptionPageType, String, String, Map)
     */
    public void openWebPage(@NonNull final Activity activity,
                            @NonNull final RewardsRedemptionPageType pageType,
                            @NonNull final String accessToken) {
        openWebPage(activity, pageType, accessToken, null, null);
    }

    /**
     * Trigger webview to load the web page for redeeming a reward.
     *
     * @param activity Activity that wants to open rewards redemption experience.
     * @param pageType Type of page to open in the webview.
     * @param accessToken Access token for authenticating the user with the backend.
     * @param path Optional path segment to append to the page path.
     * @param queryParams Optional query parameters for the page.
     */
    public void openWebPage(@NonNull final Activity activity,
                            @NonNull final RewardsRedemptionPageType pageType,
                            @NonNull final String accessToken,
                            @Nullable final String path,
                            @Nullable final Map<String, String> queryParams) {
        final Environment environment =
                EnvironmentUtil.INSTANCE.getCurrentEnvironment(activity);
        String baseUrl = (environment == Environment.DEV) ?
                "https://web-dev.jalsafen.com/redemption" : "https://v2.jalsafen.com/redemption";

        // Append page specific page path segment
        baseUrl += pageType.path;

        if (!TextUtils.isEmpty(path)) {
            baseUrl += path;
        }

        if (queryParams != null && !queryParams.isEmpty()) {
            final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
            for (final Map.Entry<String, String> param : queryParams.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            baseUrl = builder.build().toString();
        }

        launchWebPage(activity, baseUrl, accessToken);
    }

    /**
     * Launches redemption web page with access token.
     *
     * @param pageUrl Base URL of the page for launching.
     * @param accessToken Access token for authenticating the user with the backend.
     */
    private void launchWebPage(@NonNull final Activity activity,
                               @NonNull final String pageUrl,
                               @NonNull final String accessToken) {
        final String urlToLoad =
                Uri.parse(pageUrl)
                        .buildUpon()
                        .appendQueryParameter("access_token", accessToken)
                        .build().toString();

        final Intent webViewIntent =
                new Intent(activity, RewardsWebViewActivity.class);
        webViewIntent.putExtra("page_url", urlToLoad);

        activity.startActivityForResult(webViewIntent, REQUEST_CODE_OPEN_REWARDS);
    }

    /**
     * Sets the theme applied to the rewards web view activity.
     *
     * @param theme Style resource to apply to the activity theme.
     */
    public void setTheme(final int theme) {
        mTheme = theme;
    }

    int getTheme() {
        return mTheme;
    }

    /**
     * Enable debugging of web contents on API >= Kitkat
     * @param enable true to enable, false to disable
     */
    public void setWebContentsDebuggingEnabled(final boolean enable){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(enable);
        }
    }

    /**
     * Custom request code for opening rewards.
     */
    public static final int REQUEST_CODE_OPEN_REWARDS = 1057;

    /**
     * Singleton instance.
     */
    private RewardsRedemptionController() {}

    /**
     * Theme for the rewards UI
     */
    private int mTheme = 0;
}
