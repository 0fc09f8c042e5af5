/*
 * Checks on a Robolectric-built interstitial activity that the display listener marks an ad as
 * shown, keeps the most recently displayed ad as the current one, and finishes the activity once
 * that ad is hidden.
 */
package com.applovin.adview;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.applovin.impl.sdk.AppLovinAdImpl;

import host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class InterstitialAdDisplayListenerTest {
	@Test
	public void holdsTheLatestAdHandlesTheDisplayOnceAndFinishesWhenHidden() {
		AppLovinInterstitialActivity a = Robolectric.buildActivity(AppLovinInterstitialActivity.class).setup().get();
		InterstitialAdDisplayListener l = new InterstitialAdDisplayListener(a);
		AppLovinAdImpl first = new AppLovinAdImpl(), second = new AppLovinAdImpl();
		l.adDisplayed(first);
		assertTrue(a.adAlreadyShown);
		assertSame(first, a.currentAd);
		// A second display replaces the current ad without clearing the shown flag.
		l.adDisplayed(second);
		assertSame(second, a.currentAd);
		assertTrue(a.adAlreadyShown);
		l.adHidden(second);
		assertTrue(a.isFinishing());
	}
}
