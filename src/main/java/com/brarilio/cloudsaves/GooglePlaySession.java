package com.brarilio.cloudsaves;

import com.ansca.corona.CoronaActivity;
import com.google.playgames.GooglePlayGames;

/**
 * Sign-in to Google Play games services.
 */
public class GooglePlaySession extends Session {
	public GooglePlaySession(CoronaActivity activity) {
		super(GooglePlayGames.PLATFORM);
	}
}
