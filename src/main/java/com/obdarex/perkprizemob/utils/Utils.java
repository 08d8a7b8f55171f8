package com.obdarex.perkprizemob.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.jalsafen.request.util.DeviceInfoUtil;
import com.obdarex.perkprizemob.application.PerkPrizeMobApplication;
import com.obdarex.perkprizemob.constants.AppConstants;

import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.Header;

import ly.count.android.sdk.Countly;

/**
 * Shared state and helpers. setContext fills the fields from the application context, and every
 * resumed activity calls it again.
 */
public class Utils {
	public static Context m_context;
	/**
	 * The default shared preferences, the same file PreferenceManager gives other classes.
	 */
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences.Editor editor;
	public static PackageInfo pInfo;
	public static DisplayMetrics display;
	public static String deviceId;
	/**
	 * The progress dialog on screen. Each screen creates its own and stores it here.
	 */
	public static ProgressDialog pdia;
	public static HashMap<String, String> countlySegmentation = new HashMap<String, String>();
	/**
	 * The last API calls, oldest first, for a support report. Read it while holding Utils.class.
	 */
	public static final LinkedList<String> zendDeskLog = new LinkedList<String>();

	@SuppressLint("CommitPrefEdits")
	public static void setContext(Context context) {
		m_context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sharedPreferences.edit();
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		display = context.getResources().getDisplayMetrics();
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void initializationTracking(Context context) {
		Countly.sharedInstance().init(context, AppConstants.COUNTLY_SERVER_URL, AppConstants.COUNTLY_APP_KEY);
	}

	public static void trackEvent(String event) {
		Countly.sharedInstance().recordEvent(event, countlySegmentation, 1);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Returns the hardware address of the named interface as "AA:BB:...", or "" when it has none.
	 */
	public static String getMACAddress(String interfaceName) {
		StringBuilder mac = new StringBuilder();
		try {
			NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
			byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
			if (address != null) {
				for (byte b : address) {
					mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac.toString();
	}

	/**
	 * name/version (maker; model; HxW; Android; release) Mobile/product, as the request library
	 * sends it.
	 */
	public static String getUserAgent() {
		return DeviceInfoUtil.INSTANCE.getUserAgent(m_context);
	}

	public static String getDeviceInfo() {
		return ((PerkPrizeMobApplication) m_context.getApplicationContext()).getDeviceInfo();
	}

	/**
	 * Keeps one line per API call (status, URL, parameters, headers), at most 20.
	 */
	public static synchronized void addToZendDesk(String url, String params, Header[] headers, int status) {
		StringBuilder line = new StringBuilder().append(status).append(' ').append(url).append(' ').append(params);
		for (Header header : headers) {
			line.append(" | ").append(header.getName()).append(": ").append(header.getValue());
		}
		zendDeskLog.add(line.toString());
		if (zendDeskLog.size() > 20) {
			zendDeskLog.removeFirst();
		}
	}
}
