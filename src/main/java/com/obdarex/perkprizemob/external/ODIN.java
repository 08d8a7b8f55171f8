package com.obdarex.perkprizemob.external;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * ODIN-1 device identifier: the SHA-1 of the ANDROID_ID, in lowercase hex.
 */
public class ODIN {

	/**
	 * Returns "" when the device has no ANDROID_ID.
	 */
	public static String getODIN1(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		StringBuilder odin = new StringBuilder();
		try {
			if (androidId != null) {
				for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8"))) {
					odin.append(String.format("%02x", b));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return odin.toString();
	}
}
