// Stand-in for the Pollfish survey SDK's indicator position.
package com.pollfish.constants;

public enum Position {
	BOTTOM_RIGHT
}
