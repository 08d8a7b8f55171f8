// Stand-in for the AerServ SDK's interstitial configuration.
package com.aerserv.sdk;

import android.content.Context;

import java.util.List;

public class AerServConfig {
	final String placementId;
	boolean debug, preload;
	List<String> keywords;
	/** Read when each event is delivered, so it may be set after the interstitial was made. */
	volatile AerServEventListener listener;

	public AerServConfig(Context context, String placementId) {
		this.placementId = placementId;
	}

	public AerServConfig setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public AerServConfig setPreload(boolean preload) {
		this.preload = preload;
		return this;
	}

	public AerServConfig setKeywords(List<String> keywords) {
		this.keywords = keywords;
		return this;
	}

	public AerServConfig setEventListener(AerServEventListener listener) {
		this.listener = listener;
		return this;
	}
}
