/*
 * Stand-in for Amazon GameCircle with Whispersync: the real platform is served by no registry, so
 * this keeps sign-in state, saves and unlocked achievements in memory for the life of the process.
 */
package com.amazon.gamecircle;

import standin.GamePlatform;

public final class AmazonGameCircle {
	public static final GamePlatform PLATFORM = new GamePlatform();

	private AmazonGameCircle() {}
}
