// Stand-in for the Facebook SDK's entry point: remembers that the SDK was initialized.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static boolean initialized;

	public static synchronized void sdkInitialize(Context context) {
		initialized = true;
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}
}
