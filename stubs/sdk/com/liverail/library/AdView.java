// Stand-in for the LiveRail SDK's video ad view: initAd loads an ad ("AdLoaded", or "AdError" when
// the setting stubs.liverail.fill is "false"), startAd plays it to the end ("AdImpression", then
// "AdVideoComplete"), stopAd stops it ("AdStopped"). Events reach the listeners on the main looper.
package com.liverail.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends View {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, List<VPAIDEventListener>> listeners = new HashMap<>();
	private boolean debug;

	public AdView(Context context) {
		super(context);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void addEventListener(String type, VPAIDEventListener listener) {
		if (!listeners.containsKey(type)) {
			listeners.put(type, new ArrayList<VPAIDEventListener>());
		}
		listeners.get(type).add(listener);
	}

	public void initAd(Map<String, String> parameters) {
		dispatch(Boolean.parseBoolean(System.getProperty("stubs.liverail.fill", "true")) ? "AdLoaded" : "AdError");
	}

	public void startAd() {
		dispatch("AdImpression");
		dispatch("AdVideoComplete");
	}

	public void stopAd() {
		handler.removeCallbacksAndMessages(null);
		dispatch("AdStopped");
	}

	private void dispatch(final String type) {
		handler.post(() -> {
			if (debug) {
				Log.d("AdView", "VPAID event " + type);
			}
			if (listeners.containsKey(type)) {
				for (VPAIDEventListener listener : new ArrayList<>(listeners.get(type))) {
					listener.onEvent(new VPAIDEvent(type));
				}
			}
		});
	}
}
