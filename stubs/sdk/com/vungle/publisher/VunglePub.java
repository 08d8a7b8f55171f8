// Stand-in for the Vungle SDK: an ad is playable unless the setting stubs.vungle.fill is "false";
// playAd plays it to the end, telling the listeners on the main looper: start, video fully
// viewed, end (or unavailable when there is no ad).
package com.vungle.publisher;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
	private static final VunglePub INSTANCE = new VunglePub();
	private static final int VIDEO_MILLIS = 15000;
	private EventListener[] listeners = {};

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	public void setEventListeners(EventListener... listeners) {
		this.listeners = listeners.clone();
	}

	public void removeEventListeners(EventListener... listeners) {
		List<EventListener> kept = new ArrayList<>(Arrays.asList(this.listeners));
		kept.removeAll(Arrays.asList(listeners));
		this.listeners = kept.toArray(new EventListener[0]);
	}

	public boolean isAdPlayable() {
		return Boolean.parseBoolean(System.getProperty("stubs.vungle.fill", "true"));
	}

	public void playAd(AdConfig config) {
		final boolean playable = isAdPlayable();
		final EventListener[] targets = listeners;
		new Handler(Looper.getMainLooper()).post(() -> {
			for (EventListener listener : targets) {
				if (!playable) {
					listener.onAdUnavailable("No ad is available");
					continue;
				}
				listener.onAdStart();
				listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
				listener.onAdEnd(false);
			}
		});
	}

	/** The activity's pause and resume: nothing is held across them here. */
	public void onPause() {
	}

	public void onResume() {
	}
}
