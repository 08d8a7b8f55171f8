// Stand-in for the Pollfish survey SDK's listener: the user is not eligible for the survey.
package com.pollfish.interfaces;

public interface PollfishUserNotEligibleListener {
	void onUserNotEligible();
}
