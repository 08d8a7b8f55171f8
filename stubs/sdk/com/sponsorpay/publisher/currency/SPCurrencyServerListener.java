// Stand-in for the SponsorPay (Fyber) virtual currency server listener.
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener {
	void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response);

	void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
}
