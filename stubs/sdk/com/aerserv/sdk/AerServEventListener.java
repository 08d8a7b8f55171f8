// Stand-in for the AerServ SDK's ad event listener.
package com.aerserv.sdk;

import java.util.List;

public interface AerServEventListener {
	void onAerServEvent(AerServEvent event, List<Object> args);
}
