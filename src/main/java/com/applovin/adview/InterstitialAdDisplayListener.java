/*
 * Relays display and hide callbacks to the interstitial activity, which holds the current ad and
 * does the actual handling.
 */
package com.applovin.adview;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

class InterstitialAdDisplayListener implements AppLovinAdDisplayListener {
	final AppLovinInterstitialActivity activity;

	InterstitialAdDisplayListener(final AppLovinInterstitialActivity activity) {
		this.activity = activity;
	}

	@Override
	public void adDisplayed(final AppLovinAd ad) {
		// The ad is stored before the check, so the current ad updates even when display handling
		// is skipped.
		activity.currentAd = (AppLovinAdImpl) ad;

		if (!activity.adAlreadyShown) {
			activity.handleAdDisplayed(ad);
		}
	}

	@Override
	public void adHidden(final AppLovinAd ad) {
		activity.handleAdHidden(ad);
	}
}
