// Stand-in for the Facebook SDK's access token: the values a login result carries, and the current token.
package com.facebook;

import java.util.Date;
import java.util.Set;

public final class AccessToken {
	private static AccessToken current;
	private final String token, userId;
	private final Date expires;
	private final Set<String> declinedPermissions;
	/** The account's email, answered by the me-request. */
	final String email;

	AccessToken(String token, String userId, Date expires, Set<String> declinedPermissions, String email) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
		this.declinedPermissions = declinedPermissions;
		this.email = email;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Date getExpires() {
		return expires;
	}

	public Set<String> getDeclinedPermissions() {
		return declinedPermissions;
	}
}
