// Stand-in for the SponsorPay (Fyber) publisher: intents for the offer wall and the rewarded-video
// (brand engage) screens. The rewarded-video request answers its listener on the main looper:
// offers available with the intent, or none when the setting stubs.fyber.fill is "false".
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

public class SponsorPayPublisher {
	public static final String ACTION_OFFER_WALL = "com.sponsorpay.stub.OFFER_WALL";
	public static final String ACTION_BRAND_ENGAGE = "com.sponsorpay.stub.BRAND_ENGAGE";
	public static final String EXTRA_CREDENTIALS = "com.sponsorpay.stub.CREDENTIALS";
	public static final String EXTRA_STAY_OPEN = "com.sponsorpay.stub.STAY_OPEN";

	public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
		return new Intent(ACTION_OFFER_WALL).putExtra(EXTRA_CREDENTIALS, SponsorPay.credentialsToken)
				.putExtra(EXTRA_STAY_OPEN, shouldStayOpen);
	}

	public static void getIntentForMBEActivity(Activity activity, final SPBrandEngageRequestListener listener,
			SPCurrencyServerListener currencyListener) {
		final boolean fill = Boolean.parseBoolean(System.getProperty("stubs.fyber.fill", "true"));
		final Intent intent = new Intent(ACTION_BRAND_ENGAGE).putExtra(EXTRA_CREDENTIALS, SponsorPay.credentialsToken);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (fill) {
				listener.onSPBrandEngageOffersAvailable(intent);
			} else {
				listener.onSPBrandEngageOffersNotAvailable();
			}
		});
	}
}
