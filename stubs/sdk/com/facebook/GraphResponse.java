// Stand-in for the Facebook SDK's Graph API response, handed to request callbacks.
package com.facebook;

public class GraphResponse {
	GraphResponse() {
	}
}
