// Stand-in for the Vungle SDK's ad configuration.
package com.vungle.publisher;

/**
 * Holds the settings handed to playAd: the incentivized flag, the incentivized user id and the
 * orientation, each stored as given.
 */
public class AdConfig {
	boolean incentivized;
	String incentivizedUserId;
	Orientation orientation;

	public void setIncentivized(boolean incentivized) {
		this.incentivized = incentivized;
	}

	public void setIncentivizedUserId(String incentivizedUserId) {
		this.incentivizedUserId = incentivizedUserId;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}
}
