// Stand-in for the AerServ SDK's interstitial: it loads when made (preload) or on show, giving
// AD_LOADED, or AD_FAILED when the setting stubs.aerserv.fill is "false"; show plays the ad to the
// end: VC_REWARDED (one token), then AD_COMPLETED. Events reach the config's listener on the main
// looper; kill drops the ones not yet delivered.
package com.aerserv.sdk;

import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.Arrays;

public class AerServInterstitial {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AerServConfig config;
	private Boolean filled;

	public AerServInterstitial(AerServConfig config) {
		this.config = config;
		if (config.preload) {
			load();
		}
	}

	private void load() {
		filled = Boolean.parseBoolean(System.getProperty("stubs.aerserv.fill", "true"));
		if (filled) {
			fire(AerServEvent.AD_LOADED);
		} else {
			fire(AerServEvent.AD_FAILED, "No ad for placement " + config.placementId);
		}
	}

	public void show() {
		if (filled == null) {
			load();
		}
		if (filled) {
			fire(AerServEvent.VC_REWARDED, new AerServVirtualCurrency("token", BigDecimal.ONE));
			fire(AerServEvent.AD_COMPLETED);
		}
	}

	public void kill() {
		handler.removeCallbacksAndMessages(null);
	}

	private void fire(final AerServEvent event, final Object... args) {
		handler.post(() -> {
			AerServEventListener listener = config.listener;
			if (listener != null) {
				listener.onAerServEvent(event, Arrays.asList(args));
			}
		});
	}
}
