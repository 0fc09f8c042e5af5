package com.brarilio.cloudsaves;

/**
 * Cloud saves through Google Play Saved Games, on the Google Play session.
 */
public class GooglePlaySavedGames extends CloudSaves {
	public GooglePlaySavedGames(GooglePlaySession session) {
		super(session);
	}
}
