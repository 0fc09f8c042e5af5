/*
 * Stand-in for the ad SDK's AppLovinInterstitialActivity, with only the members
 * InterstitialAdDisplayListener uses: the real SDK is not part of this build.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;

public class AppLovinInterstitialActivity extends Activity {
	AppLovinAdImpl currentAd;
	boolean adAlreadyShown = false;

	/** Marks the ad shown. */
	void handleAdDisplayed(AppLovinAd ad) {
		adAlreadyShown = true;
	}

	/** Closes the activity. */
	void handleAdHidden(AppLovinAd ad) {
		finish();
	}
}
