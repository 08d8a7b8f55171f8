/*
 * Collects app and device details through a shared singleton and joins them into one
 * semicolon-separated key=value string. getDeviceInfo calls the other getters in a fixed order and
 * caches the result, while getAdvertisingId keeps its own volatile cache that a background thread
 * may fill. The advertising ID lookup blocks, so on the main thread only a cached value is
 * returned and otherwise a background fetch is started. Lookups that fail are reported through
 * PerkLogger.logErrorOrThrow and yield null or zero.
 */
package com.jalsafen.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class DeviceInfo {
    /**
     * Single shared instance; both caches below live on it, so callers must go through INSTANCE
     * for cached values to be reused.
     */
    public static final DeviceInfo INSTANCE = new DeviceInfo();

    private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Written by whichever thread completes the Play services lookup and read from the main
     * thread, hence volatile; an empty value counts as not yet known.
     */
    private volatile String cachedAdvertisingId = null;
    /**
     * Last string built by getDeviceInfo, kept until a call finds both caches non-empty.
     */
    private String cachedDeviceInfo = null;

    @Nullable
    public String getAdvertisingId(@NonNull final Context context) {
        String advertisingId = null;

        // AdvertisingIdClient.getAdvertisingIdInfo blocks, so on the main thread this method only
        // reads the cache.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!TextUtils.isEmpty(cachedAdvertisingId)) {
                advertisingId = cachedAdvertisingId;
            } else {
                // At ASSERTION log level this throws, and the background fetch below is never
                // started.
                PerkLogger.logErrorOrThrow(TAG, "Advertising ID is requested on the main thread");

                // Fetch the ID in the background so that it is cached for later calls
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        // Runs off the main thread, so this recursive call takes the else branch
                        // and fills the cache; the main-thread caller that started it still gets
                        // null.
                        getAdvertisingId(context);
                    }
                });

                thread.start();
            }
        } else {
            try {
                AdvertisingIdClient.Info advertisingIdInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(context);

                // A null result is cached as empty, which the main-thread branch and getDeviceInfo
                // treat as not yet known, so later calls look it up again.
                if (advertisingIdInfo == null) {
                    cachedAdvertisingId = "";
                } else {
                    cachedAdvertisingId = advertisingIdInfo.getId();
                }

                advertisingId = cachedAdvertisingId;
            } catch (IOException | GooglePlayServicesNotAvailableException
                    | GooglePlayServicesRepairableException excep) {
                // On failure the cache keeps its previous value and this call returns null.
                PerkLogger.logErrorOrThrow(TAG, "Error while getting Google advertising ad Id",
                        excep);
            }
        }

        return advertisingId;
    }

    @Nullable
    public String getAndroidId(@NonNull Context context) {
        // Empty values are turned into null so callers only need one check.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(androidId)) {
            androidId = null;
        }

        return androidId;
    }

    @Nullable
    public String getAppName(@NonNull Context context) {
        String appName = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager
                    .getApplicationInfo(context.getPackageName(), 0);

            // Each failure path logs and leaves appName null.
            if (appInfo == null) {
                PerkLogger.logErrorOrThrow(TAG, "Unable to fetch the application info for the " +
                        "application or library.");
            } else {

                CharSequence appNameValue = packageManager.getApplicationLabel(appInfo);

                if (TextUtils.isEmpty(appNameValue)) {
                    PerkLogger.logErrorOrThrow(TAG, "Cannot get the application name " +
                            "of the application or library.");
                } else {
                    appName = appNameValue.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException excep) {
            PerkLogger.logErrorOrThrow(TAG, excep.getMessage(), excep);
        }

        return appName;
    }

    @Nullable
    public String getAppVersion(@NonNull Context context) {
        String appVersion = null;

        try {
            PackageManager packageManager = context.getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            if (packageInfo == null) {
                PerkLogger.logErrorOrThrow(TAG, "Package info is not valid while fetching app " +
                        "version name");
            } else {
                appVersion = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException excep) {
            String msg = "Error while fetching the version of the application" + excep.getMessage();

            PerkLogger.logErrorOrThrow(TAG, msg, excep);
        }

        return appVersion;
    }

    /**
     * Returns 0 when the resources or their display metrics are unavailable.
     */
    public int getDeviceHeight(@NonNull Context context) {
        int deviceHeight = 0;

        DisplayMetrics metrics = null;

        Resources resource = context.getResources();

        if (resource != null) {
            metrics = resource.getDisplayMetrics();

            if (metrics != null) {
                deviceHeight = metrics.heightPixels;
            }
        }

        return deviceHeight;
    }

    @NonNull
    public String getDeviceInfo(@NonNull Context context) {
        // Build the device info

        if (TextUtils.isEmpty(cachedDeviceInfo) || TextUtils.isEmpty(cachedAdvertisingId)) {
            // Built only while the cached string or the cached advertising ID is empty; once both
            // are non-empty the stored string is returned unchanged. Getters that return null are
            // written as the text null by StringBuilder, e.g. a first main-thread call yields
            // android_advertising_id=null; while its background fetch runs.
            StringBuilder builder = new StringBuilder();

            // App name

            builder.append("app_name=")
                    .append(getAppName(context))
                    .append(";");

            // App version

            builder.append("app_version=")
                    .append(getAppVersion(context))
                    .append(";");

            // App Bundle ID

            builder.append("app_bundle_id=")
                    .append(context.getPackageName())
                    .append(";");

            // Device manufacturer

            builder.append("device_manufacturer=")
                    .append(Build.MANUFACTURER)
                    .append(";");

            // Device model

            builder.append("device_model=")
                    .append(Build.MODEL)
                    .append(";");

            // Device resolution

            builder.append("device_resolution=")
                    .append(getDeviceResolution(context))
                    .append(";");

            // OS name

            builder.append("os_name=Android")
                    .append(";");

            // OS version

            builder.append("os_version=")
                    .append(Build.VERSION.RELEASE)
                    .append(";");

            // SDK platform

            builder.append("sdk_platform=")
                    .append(Build.VERSION.SDK_INT)
                    .append(";");

            // Android Advertising Id

            builder.append("android_advertising_id=")
                    .append(getAdvertisingId(context))
                    .append(";");

            // Android Id

            builder.append("android_id=")
                    .append(getAndroidId(context))
                    .append(";");

            // Open UDID

            builder.append("open_udid=")
                    .append(getAndroidId(context))
                    .append(";");

            // Cached even when some parts came out as null or zero.
            cachedDeviceInfo = builder.toString();
        }

        return cachedDeviceInfo;
    }

    @NonNull
    public String getDeviceResolution(@NonNull Context context) {
        // Height comes first, e.g. 1920 pixels tall and 1080 wide gives 1920x1080; either part is
        // 0 when metrics are unavailable.
        String deviceHeightStr = String.valueOf(getDeviceHeight(context));
        String deviceWidthStr = String.valueOf(getDeviceWidth(context));

        return deviceHeightStr + "x" + deviceWidthStr;
    }

    /**
     * Same lookup as getDeviceHeight but reading widthPixels; 0 when metrics are missing.
     */
    public int getDeviceWidth(@NonNull Context context) {
        int deviceWidth = 0;

        DisplayMetrics metrics = null;

        Resources resource = context.getResources();

        if (resource != null) {
            metrics = resource.getDisplayMetrics();

            if (metrics != null) {
                deviceWidth = metrics.widthPixels;
            }
        }

        return deviceWidth;
    }
}
