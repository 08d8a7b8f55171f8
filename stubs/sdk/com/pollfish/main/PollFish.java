// Stand-in for the Pollfish survey SDK: customInit runs one survey to its end on the main looper,
// calling the listener interfaces the activity implements: opened, received, completed, closed;
// or survey not available when the setting stubs.pollfish.fill is "false".
package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;

public class PollFish {
	/** Price of the stand-in's survey, in cents. */
	private static final int SURVEY_PRICE = 100;

	/** userLayout: where the survey panel goes (null: the activity's window); requestUuid: the caller's id for the survey. */
	public static void customInit(final Activity activity, String apiKey, Position position, int indicatorPadding,
			ViewGroup userLayout, String requestUuid) {
		Handler handler = new Handler(Looper.getMainLooper());
		if (!Boolean.parseBoolean(System.getProperty("stubs.pollfish.fill", "true"))) {
			if (activity instanceof PollfishSurveyNotAvailableListener) {
				handler.post(((PollfishSurveyNotAvailableListener) activity)::onPollfishSurveyNotAvailable);
			}
			return;
		}
		if (activity instanceof PollfishOpenedListener) {
			handler.post(((PollfishOpenedListener) activity)::onPollfishOpened);
		}
		if (activity instanceof PollfishSurveyReceivedListener) {
			handler.post(() -> ((PollfishSurveyReceivedListener) activity).onPollfishSurveyReceived(false, SURVEY_PRICE));
		}
		if (activity instanceof PollfishSurveyCompletedListener) {
			handler.post(() -> ((PollfishSurveyCompletedListener) activity).onPollfishSurveyCompleted(false, SURVEY_PRICE));
		}
		if (activity instanceof PollfishClosedListener) {
			handler.post(((PollfishClosedListener) activity)::onPollfishClosed);
		}
	}
}
