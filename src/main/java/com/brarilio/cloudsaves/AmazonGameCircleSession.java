package com.brarilio.cloudsaves;

import android.util.Log;

import com.amazon.gamecircle.AmazonGameCircle;
import com.ansca.corona.CoronaActivity;

/**
 * Sign-in to Amazon GameCircle. The stand-in platform keeps its state process-wide, so the
 * activity is not needed.
 */
public class AmazonGameCircleSession implements Session {
	private static final String TAG = "AmazonGameCircleSession";

	public AmazonGameCircleSession(CoronaActivity activity) {
	}

	@Override
	public void connect() {
		AmazonGameCircle.signIn();
	}

	@Override
	public boolean disconnect() {
		boolean wasConnected = AmazonGameCircle.isSignedIn();
		AmazonGameCircle.signOut();
		return wasConnected;
	}

	@Override
	public boolean isConnected() {
		return AmazonGameCircle.isSignedIn();
	}

	@Override
	public void unlockAchievement(String id) {
		if (!isConnected()) {
			Log.w(TAG, "unlockAchievement() called while not signed in");
			return;
		}
		AmazonGameCircle.unlockAchievement(id);
	}
}
