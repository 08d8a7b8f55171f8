// Part of the backend stand-in (BackendServer, for the app's jalsafen.com servers): named in surefire's `listener`
// property, it starts the server and completes one TLS handshake to it before any Robolectric test runs.
package backend;

import org.junit.runner.notification.RunListener;

public class BackendRunListener extends RunListener {

	public BackendRunListener() throws Exception {
		BackendServer.start();
	}
}
