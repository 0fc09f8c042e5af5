package com.brarilio.cloudsaves;

import android.util.Log;

import standin.GamePlatform;

/**
 * Sign-in to a game platform, which cloud saves and achievements need. A subclass names the
 * platform.
 */
public abstract class Session {
	private static final String TAG = "Session";

	final GamePlatform platform;

	Session(GamePlatform platform) {
		this.platform = platform;
	}

	/** Signs in to the platform. */
	public void connect() {
		platform.signIn();
	}

	/** Signs out of the platform; returns whether it was signed in. */
	public boolean disconnect() {
		boolean wasConnected = platform.isSignedIn();
		platform.signOut();
		return wasConnected;
	}

	public boolean isConnected() {
		return platform.isSignedIn();
	}

	/** Unlocks the achievement; does nothing unless connected. */
	public void unlockAchievement(String id) {
		if (!isConnected()) {
			Log.w(TAG, "unlockAchievement() called while not signed in");
			return;
		}
		platform.unlockAchievement(id);
	}
}
