// Stand-in for the Pollfish survey SDK's listener: no survey is available.
package com.pollfish.interfaces;

public interface PollfishSurveyNotAvailableListener {
	void onPollfishSurveyNotAvailable();
}
