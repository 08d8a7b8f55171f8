// Stand-in for the Facebook SDK's app events logger: records each app activation in memory.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
	public static int activations;
	public static String activatedAppId;

	public static synchronized void activateApp(Context context, String applicationId) {
		activations++;
		activatedAppId = applicationId;
	}
}
