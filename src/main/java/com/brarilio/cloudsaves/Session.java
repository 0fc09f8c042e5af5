package com.brarilio.cloudsaves;

/**
 * Sign-in to a game platform, which cloud saves and achievements need.
 */
public interface Session {
	/** Signs in to the platform. */
	void connect();

	/** Signs out of the platform; returns whether it was signed in. */
	boolean disconnect();

	boolean isConnected();

	/** Unlocks the achievement; does nothing unless connected. */
	void unlockAchievement(String id);
}
