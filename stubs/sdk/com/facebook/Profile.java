// Stand-in for the Facebook SDK's user profile: holds the current profile.
package com.facebook;

public final class Profile {
	private static Profile current;

	public static synchronized Profile getCurrentProfile() {
		return current;
	}

	public static synchronized void setCurrentProfile(Profile profile) {
		current = profile;
	}
}
