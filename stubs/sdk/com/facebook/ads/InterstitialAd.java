// Stand-in for the audience-network interstitial ad: loadAd answers loaded (or an error when the
// setting stubs.audiencenetwork.fill is "false"), show plays the ad: displayed, then dismissed.
// Callbacks run on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		final boolean fill = Boolean.parseBoolean(System.getProperty("stubs.audiencenetwork.fill", "true"));
		handler.post(() -> {
			loaded = fill;
			if (listener == null) {
				return;
			}
			if (fill) {
				listener.onAdLoaded(this);
			} else {
				listener.onError(this, new AdError(1001, "No fill for placement " + placementId));
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		handler.post(() -> {
			if (listener != null) {
				listener.onInterstitialDisplayed(this);
			}
		});
		handler.post(() -> {
			if (listener != null) {
				listener.onInterstitialDismissed(this);
			}
		});
		return true;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
		loaded = false;
	}
}
