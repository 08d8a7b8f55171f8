package com.jalsafen.request.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jalsafen.request.auth.SecretKeys;
import com.jalsafen.request.auth.AuthorizationHelper;
import com.jalsafen.util.DeviceInfo;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Utility methods for values required in request headers.
 */
@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class DeviceInfoUtil {
    public static final DeviceInfoUtil INSTANCE = new DeviceInfoUtil();

    /**
     * Provides device information.
     *
     * @param context Instance of caller's application context (not activity context).
     *
     * @return Device information.
     */
    @NonNull
    public String getDeviceInfo(@NonNull final Context context) {
        return DeviceInfo.INSTANCE.getDeviceInfo(context) + ";product_identifier=" +
                getProductIdentifier(context) + ";";
    }

    /**
     * Provides product identifier
     *
     * @param context Instance of caller's application context (not activity context).
     *
     * @return Product identifier
     */
    @Nullable
    public String getProductIdentifier(@NonNull final Context context) {
        SecretKeys secretKeys = AuthorizationHelper.INSTANCE.getSecretKeys(context);
        if (secretKeys == null) {
            throw new IllegalStateException("Secret keys for the application or library are not " +
                    "available.");
        }
        return secretKeys.authProductIdentifier;
    }

    /**
     * Provides value needed in the HTTP request header for user-agent
     *
     * @param context Instance of caller's application context (not activity context).
     *
     * @return User-agent of the App
     */

    @NonNull
    public String getUserAgent(@NonNull final Context context) {
        if (TextUtils.isEmpty(cachedUserAgent)) {
            final SecretKeys secretKeys = AuthorizationHelper.INSTANCE.getSecretKeys(context);
            if (secretKeys == null) {
                throw new IllegalStateException("Secret keys for the application or library are " +
                        "not available.");
            }

            cachedUserAgent = DeviceInfo.INSTANCE.getAppName(context) + "/" +
                    DeviceInfo.INSTANCE.getAppVersion(context) + " (" + Build.MANUFACTURER +
                    "; " + Build.MODEL + "; " +
                    DeviceInfo.INSTANCE.getDeviceResolution(context) +
                    "; Android; " + Build.VERSION.RELEASE + ") Mobile/" +
                    secretKeys.userAgentProductIdentifier;
        }
        return cachedUserAgent;
    }

    private String cachedUserAgent = null;
}
