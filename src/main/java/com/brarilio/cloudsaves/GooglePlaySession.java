package com.brarilio.cloudsaves;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.google.playgames.GooglePlayGames;

/**
 * Sign-in to Google Play Games. The stand-in platform keeps its state process-wide, so the
 * activity is not needed.
 */
public class GooglePlaySession implements Session {
	private static final String TAG = "GooglePlaySession";

	public GooglePlaySession(CoronaActivity activity) {
	}

	@Override
	public void connect() {
		GooglePlayGames.signIn();
	}

	@Override
	public boolean disconnect() {
		boolean wasConnected = GooglePlayGames.isSignedIn();
		GooglePlayGames.signOut();
		return wasConnected;
	}

	@Override
	public boolean isConnected() {
		return GooglePlayGames.isSignedIn();
	}

	@Override
	public void unlockAchievement(String id) {
		if (!isConnected()) {
			Log.w(TAG, "unlockAchievement() called while not signed in");
			return;
		}
		GooglePlayGames.unlockAchievement(id);
	}
}
