package com.obdarex.perkprizemob;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Shows one audience-network interstitial. The result is 7001 once it was shown and closed, 7004
 * on an ad error (read by AdsActivity).
 */
public class FANActivity extends Activity implements InterstitialAdListener {
	InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		interstitialAd = new InterstitialAd(this, "YOUR_FAN_PLACEMENT_ID");
		interstitialAd.setAdListener(this);
		interstitialAd.loadAd();
	}

	@Override
	public void onError(Ad ad, AdError error) {
		setResult(7004);
		finish();
	}

	@Override
	public void onAdLoaded(Ad ad) {
		interstitialAd.show();
	}

	@Override
	public void onAdClicked(Ad ad) {
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		setResult(7001);
		finish();
	}

	@Override
	protected void onDestroy() {
		interstitialAd.destroy();
		super.onDestroy();
	}
}
