// Stand-in for the LiveRail SDK's VPAID event.
package com.liverail.library.events;

public class VPAIDEvent {
	public final String type;

	public VPAIDEvent(String type) {
		this.type = type;
	}
}
