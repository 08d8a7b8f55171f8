// Stand-in for the AerServ SDK's ad events.
package com.aerserv.sdk;

public enum AerServEvent {
	PRELOAD_READY, AD_LOADED, AD_FAILED, AD_IMPRESSION, VIDEO_START, AD_CLICKED, VC_READY, VC_REWARDED,
	AD_COMPLETED, AD_DISMISSED
}
