// Stand-in for the SponsorPay (Fyber) virtual currency server's answer: the coins earned since the last answer.
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccessfulResponse {
	private final double deltaOfCoins;

	public SPCurrencyServerSuccessfulResponse(double deltaOfCoins) {
		this.deltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins() {
		return deltaOfCoins;
	}
}
