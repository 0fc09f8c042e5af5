/*
 * Stand-in for the ad SDK's AppLovinAd, with only the members InterstitialAdDisplayListener uses
 * (none): the real SDK is not part of this build.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
