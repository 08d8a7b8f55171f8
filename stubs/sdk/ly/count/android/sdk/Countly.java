// Stand-in for the Countly analytics SDK: keeps in memory its server and app key, the count of
// started activities and the recorded events with their segmentation.
package ly.count.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Countly {
	private static final Countly INSTANCE = new Countly();

	public String serverUrl, appKey;
	public int startedActivities;
	public final List<Event> events = new ArrayList<>();

	public static class Event {
		public final String key;
		public final Map<String, String> segmentation;
		public final int count;

		Event(String key, Map<String, String> segmentation, int count) {
			this.key = key;
			this.segmentation = segmentation;
			this.count = count;
		}
	}

	public static Countly sharedInstance() {
		return INSTANCE;
	}

	public synchronized void init(Context context, String serverUrl, String appKey) {
		this.serverUrl = serverUrl;
		this.appKey = appKey;
	}

	public synchronized void onStart(Activity activity) {
		startedActivities++;
	}

	public synchronized void onStop() {
		startedActivities--;
	}

	public synchronized void recordEvent(String key, Map<String, String> segmentation, int count) {
		events.add(new Event(key, segmentation == null ? null : new HashMap<>(segmentation), count));
	}
}
