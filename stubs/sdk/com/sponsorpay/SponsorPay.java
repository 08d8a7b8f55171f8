// Stand-in for the SponsorPay (Fyber) SDK's start: keeps the app id and user id as the current
// credentials and answers their token.
package com.sponsorpay;

import android.app.Activity;
import android.text.TextUtils;

public class SponsorPay {
	/** Token of the credentials given to the last start, read by SponsorPayPublisher. */
	public static String credentialsToken;

	public static synchronized String start(String appId, String userId, String securityToken, Activity activity) {
		if (TextUtils.isEmpty(appId)) {
			throw new IllegalArgumentException("An app id is required");
		}
		credentialsToken = appId + ":" + userId;
		return credentialsToken;
	}
}
