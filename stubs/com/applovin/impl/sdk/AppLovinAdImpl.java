/*
 * Stand-in for the ad SDK's AppLovinAdImpl, with only the members InterstitialAdDisplayListener
 * uses (none beyond being an AppLovinAd): the real SDK is not part of this build.
 */
package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinAd;

public class AppLovinAdImpl implements AppLovinAd {
}
