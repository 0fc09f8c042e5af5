/*
 * Stand-in for the ad SDK's AppLovinAdDisplayListener, with only the members
 * InterstitialAdDisplayListener uses: the real SDK is not part of this build.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}
