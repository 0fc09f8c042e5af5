/*
 * Stand-in for Google Play games services with Saved Games: the real platform is served by no
 * registry, so this keeps sign-in state, saves and unlocked achievements in memory for the life of
 * the process.
 */
package com.google.playgames;

import standin.GamePlatform;

public final class GooglePlayGames {
	public static final GamePlatform PLATFORM = new GamePlatform();

	private GooglePlayGames() {}
}
