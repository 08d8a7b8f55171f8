// Stand-in for the Appjolt SDK: remembers that it was initialized.
package com.appjolt.sdk;

import android.content.Context;

public class Appjolt {
	public static boolean initialized;

	public static synchronized void init(Context context) {
		initialized = true;
	}
}
