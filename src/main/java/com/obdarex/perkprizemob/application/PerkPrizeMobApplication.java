/*
 * Application subclass that prepares process-wide state before any activity runs. It initializes
 * the Facebook and Appjolt SDKs, gives Utils the application context, stores device details in
 * shared preferences and builds the Countly segmentation map from them. It then picks the PROD or
 * DEV request environment from AppConstants.bIsProd. Activity lifecycle callbacks keep Countly
 * sessions and the Utils context in step with the activity in front. Other classes reach this
 * instance by casting the application context, and it owns the ad SDK fallback list that
 * WaterfallAsync refills, the lazily built device-info string and the secret keys passed to the
 * request library.
 */
package com.obdarex.perkprizemob.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;

import com.appjolt.sdk.Appjolt;
import com.apsalar.sdk.Apsalar;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obdarex.perkprizemob.aphone.BuildConfig;
import com.obdarex.perkprizemob.constants.AppConstants;
import com.obdarex.perkprizemob.external.ODIN;
import com.obdarex.perkprizemob.utils.Utils;
import com.jalsafen.request.auth.SecretKeys;
import com.jalsafen.request.auth.SecretKeysRequester;
import com.jalsafen.request.util.EnvironmentUtil;
import com.jalsafen.util.PerkLogger;

import java.util.ArrayList;
import java.util.HashMap;

import ly.count.android.sdk.Countly;

/**
 * Implements SecretKeysRequester, so code holding this Application can obtain the keys through
 * getSecretKeys.
 */
public class PerkPrizeMobApplication extends Application implements
		SecretKeysRequester {

	/**
	 * Cached semicolon-separated device description; an empty value means it is not built yet, and
	 * getDeviceInfo uses that as its trigger.
	 */
	String deviceInfo = "";
	/**
	 * Ordered ad SDK names used for fallback; getAdSdksFallbackList hands out this same list, so
	 * WaterfallAsync's clear and add calls change it directly.
	 */
	ArrayList<String> adSdkList=new ArrayList<String>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		/**
		*	method is required to initiate the Facebook SDK usually in an
		*	Application's onCreate() method, so the Facebook SDK can be used
		* 	in any Activity
		*/
		FacebookSdk.sdkInitialize(getApplicationContext());

		//initialize Appjolt sdk
		Appjolt.init(this);

		// Set first so that the Utils calls that follow have a context to work with.
		Utils.setContext(getApplicationContext());

		Utils.initializationTracking(getApplicationContext());

		//offline data tracking
		countlyDataStorage();
		// Order matters here. Once countlyDataStorage has committed device_manufacture, the
		// segmentation is read back from preferences. If that step threw and committed nothing,
		// getCountlySegmentationData reads the values from Build and stores them itself.
		Utils.countlySegmentation = getCountlySegmentationData();

		Utils.trackEvent("app_open");
		// Production builds use the PROD environment and log only errors; other builds use DEV
		// with the ASSERTION log level.
		if(AppConstants.bIsProd)
		{
			EnvironmentUtil.INSTANCE.switchEnvironment(PerkPrizeMobApplication.this,
					EnvironmentUtil.Environment.PROD);
			PerkLogger.setLogLevel(PerkLogger.LogLevel.ERROR);
		}
		else
		{
			EnvironmentUtil.INSTANCE.switchEnvironment(PerkPrizeMobApplication.this,
					EnvironmentUtil.Environment.DEV);
			PerkLogger.setLogLevel(PerkLogger.LogLevel.ASSERTION);
		}

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {
				try {
					// Exceptions from the analytics library are swallowed so that a failed session
					// stop cannot crash the activity transition.
					Countly.sharedInstance().onStop();
				} catch (Exception e) {
					/* Countly stop exception */
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				try {
					// Each started activity is passed to Countly's onStart; failures are ignored,
					// as they are in onActivityStopped.
					Countly.sharedInstance().onStart(activity);
				} catch (Exception e) {
					/* Countly start exception */
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity,
					Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Reset on every resume to the application context, which outlives the activity,
				// so Utils is never left holding the activity itself.
				Utils.setContext(activity.getApplicationContext());
				// Logs an app activation event with the Facebook SDK on every resume.
				AppEventsLogger.activateApp(activity, "YOUR_FACEBOOK_APP_ID");
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				try {
					// Runs whenever any activity is destroyed, not only the last one; an exception
					// from unregistering is ignored.
					Apsalar.unregisterApsalarReceiver();
				} catch (Exception e) {
					/* Apsalar Exception */
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity.getComponentName().getClassName().contains("WelcomeScreenActivity")) { }
				}
		});
		// The list starts empty, so it stays empty here until WaterfallAsync fills it.
		adSdkList.clear();

	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so that the startup code can load
		// classes from secondary dex files.
		MultiDex.install(this);
	}

	/**
	 * Returns the live list, not a copy; a caller that clears it or adds to it changes what every
	 * other caller sees.
	 */
	public ArrayList<String> getAdSdksFallbackList() {
		return adSdkList;
	}
	
	private void setDeviceInfo() {
		String sGoogleAdID = "";
		try {
			// Blocking lookup. On any failure, including a call from the main thread, the
			// advertising ID stays empty and the rest of the string is still built.
			sGoogleAdID = AdvertisingIdClient.getAdvertisingIdInfo(
					getApplicationContext()).getId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String separator = ";";
		String sAPPDeviceInfo = "app_name=Perk Prize Mob;";
		// Builds key=value pairs joined by semicolons, for example app_name=Perk Prize
		// Mob;app_version=...;device_resolution=1920x1080;..., with no separator after the final
		// android_id pair.
		StringBuffer sBufferDeviceInfo = new StringBuffer(sAPPDeviceInfo);
		sAPPDeviceInfo = "app_version=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sBufferDeviceInfo.append(Utils.pInfo.versionName);
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "app_bundle_id=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sBufferDeviceInfo.append(Utils.pInfo.packageName);
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "product_identifier=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sBufferDeviceInfo.append("perk_aphone_prizemob");
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "device_manufacturer=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sBufferDeviceInfo.append(android.os.Build.MANUFACTURER);
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "device_model=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sBufferDeviceInfo.append(android.os.Build.MODEL);
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "device_resolution=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		// Height comes first, so a 1080 by 1920 portrait screen gives 1920x1080; this lowercase x
		// differs from the X used in the segmentation map.
		sBufferDeviceInfo.append(String.valueOf(Utils.display.heightPixels) + "x" + String.valueOf(Utils.display.widthPixels));
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "os_name=Android;";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sAPPDeviceInfo = "os_version=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sBufferDeviceInfo.append(android.os.Build.VERSION.RELEASE);
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "open_udid=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		// Both open_udid and android_id carry the stored device_id value, which countlyDataStorage
		// writes from Utils.deviceId.
		sBufferDeviceInfo.append(Utils.sharedPreferences.getString("device_id",""));
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "android_advertising_id=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sBufferDeviceInfo.append(sGoogleAdID);
		sBufferDeviceInfo.append(separator);
		sAPPDeviceInfo = "android_id=";
		sBufferDeviceInfo.append(sAPPDeviceInfo);
		sBufferDeviceInfo.append(Utils.sharedPreferences.getString("device_id",""));

		deviceInfo = sBufferDeviceInfo.toString();
	}

	/**
	 * Built on the first call and cached for the life of the process. The built string always
	 * starts with app_name, so it never becomes empty again and is never rebuilt.
	 */
	public String getDeviceInfo() {
		if (deviceInfo.equals("")) {
			setDeviceInfo();
		}
		return deviceInfo;
	}

	private HashMap<String, String> getCountlySegmentationData() {
		HashMap<String, String> segmentation;
		// An empty device_manufacture entry means no device details are stored yet, so they are
		// read from Build and the display, saved and returned. Otherwise the same seven keys are
		// read back from preferences.
		if(Utils.sharedPreferences.getString("device_manufacture", "").length()==0)
		{
			String  app_version = Utils.pInfo.versionName;
			int     width = Utils.display.widthPixels;
			int     height = Utils.display.heightPixels;
			Utils.editor.putString("device_manufacture",android.os.Build.MANUFACTURER);
			Utils.editor.putString("device_model", android.os.Build.MODEL);
			Utils.editor.putString("device_brand",android.os.Build.BRAND);
			Utils.editor.putString("device_resolution",String.valueOf(height)+"X"+String.valueOf(width));
			Utils.editor.putString("app_version",app_version);
			Utils.editor.putString("os_version",android.os.Build.VERSION.RELEASE);
			Utils.editor.putString("locale",getResources().getConfiguration().locale.getDisplayName());
			Utils.editor.commit();

			segmentation= new HashMap<String, String>();
			segmentation.put("device_manufacture",android.os.Build.MANUFACTURER);
			segmentation.put("device_model",android.os.Build.MODEL);
			segmentation.put("device_brand", android.os.Build.BRAND);
			segmentation.put("device_resolution", String.valueOf(height)+"X"+String.valueOf(width));
			segmentation.put("app_version", app_version);
			segmentation.put("os_version", android.os.Build.VERSION.RELEASE);
			segmentation.put("locale", getResources().getConfiguration().locale.getDisplayName());
		}
		else
		{
			// Stored values are used as they stand; countlyDataStorage normally overwrites them on
			// each launch before this method runs.
			segmentation= new HashMap<String, String>();
			segmentation.put("device_manufacture", Utils.sharedPreferences.getString("device_manufacture",""));
			segmentation.put("device_model",Utils.sharedPreferences.getString("device_model",""));
			segmentation.put("device_brand",Utils.sharedPreferences.getString("device_brand",""));
			segmentation.put("device_resolution",Utils.sharedPreferences.getString("device_resolution",""));
			segmentation.put("app_version",Utils.sharedPreferences.getString("app_version",""));
			segmentation.put("os_version",Utils.sharedPreferences.getString("os_version",""));
			segmentation.put("locale",Utils.sharedPreferences.getString("locale",""));
		}

		return segmentation;
	}

	private void countlyDataStorage() {
		String odin_value="";
		try
		{
			String  app_version = Utils.pInfo.versionName;
			int     width = Utils.display.widthPixels;
			int     height = Utils.display.heightPixels;
			String mac_address="";
			// When a network is available the MAC is taken from wlan0; otherwise it is taken from
			// eth0.
			if(Utils.isNetworkAvailable(getApplicationContext()))
			{
				mac_address=Utils.getMACAddress("wlan0");
			}
			else
			{
				mac_address=Utils.getMACAddress("eth0");
			}
			odin_value=ODIN.getODIN1(getApplicationContext());
			Utils.editor.putString("odin",odin_value);
			Utils.editor.putString("mac_address",mac_address);
			Utils.editor.putString("device_manufacture",android.os.Build.MANUFACTURER);
			Utils.editor.putString("device_model", android.os.Build.MODEL);
			Utils.editor.putString("device_brand",android.os.Build.BRAND);
			Utils.editor.putString("device_resolution",String.valueOf(height)+"X"+String.valueOf(width));
			Utils.editor.putString("app_version",app_version);
			Utils.editor.putString("os_version",android.os.Build.VERSION.RELEASE);
			Utils.editor.putString("locale",getResources().getConfiguration().locale.getDisplayName());
			Utils.editor.putString("device_id",Utils.deviceId);
			// All values are committed together. Any exception thrown before this commit is
			// swallowed, so that this method commits nothing.
			Utils.editor.commit();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onLowMemory() {
		// Requests finalization and garbage collection before the framework's own low-memory
		// handling runs.
		freeMemory();
		super.onLowMemory();
	}

	public void freeMemory() {
		// Both gc calls are only requests, and the runtime may ignore them.
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

	@Override
	public void onTerminate() {
		// Ends the Apsalar session when the framework reports that the process is terminating.
		Apsalar.endSession();
	}

	@Override
	@NonNull
	public SecretKeys getSecretKeys() {
		// Every call returns the same static SecretKeys instance built in BuildConfig.
		return BuildConfig.secretKeys;
	}
}
