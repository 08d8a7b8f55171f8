// Stand-in for the Pollfish survey SDK's listener: the survey panel opened.
package com.pollfish.interfaces;

public interface PollfishOpenedListener {
	void onPollfishOpened();
}
