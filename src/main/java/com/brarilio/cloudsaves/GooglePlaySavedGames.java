package com.brarilio.cloudsaves;

import android.util.Log;

import com.google.playgames.GooglePlayGames;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud saves through Google Play Saved Games, used only while the Play Games session is connected.
 */
public class GooglePlaySavedGames implements CloudSaves {
	private static final String TAG = "GooglePlaySavedGames";

	private final GooglePlaySession session;

	public GooglePlaySavedGames(GooglePlaySession session) {
		this.session = session;
	}

	@Override
	public void uploadData(String name, String data) {
		if (!session.isConnected()) {
			Log.w(TAG, "uploadData() called while not signed in");
			return;
		}
		GooglePlayGames.save(name, data);
	}

	@Override
	public String downloadData(String name) {
		if (!session.isConnected()) {
			Log.w(TAG, "downloadData() called while not signed in");
			return null;
		}
		return GooglePlayGames.load(name);
	}

	@Override
	public List<String> getSaveList() {
		if (!session.isConnected()) {
			Log.w(TAG, "getSaveList() called while not signed in");
			return new ArrayList<String>();
		}
		return GooglePlayGames.saveNames();
	}
}
