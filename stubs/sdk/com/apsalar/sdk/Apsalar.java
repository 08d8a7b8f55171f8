// Stand-in for the Apsalar analytics SDK: remembers the calls it was given.
package com.apsalar.sdk;

public class Apsalar {
	public static int receiverUnregistrations;
	public static boolean sessionEnded;

	public static synchronized void unregisterApsalarReceiver() {
		receiverUnregistrations++;
	}

	public static synchronized void endSession() {
		sessionEnded = true;
	}
}
