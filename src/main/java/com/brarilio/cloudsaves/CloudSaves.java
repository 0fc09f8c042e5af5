package com.brarilio.cloudsaves;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Named saves kept by the platform of a session, used only while the session is connected.
 */
public abstract class CloudSaves {
	private static final String TAG = "CloudSaves";

	private final Session session;

	CloudSaves(Session session) {
		this.session = session;
	}

	/** Stores data under name; does nothing unless connected. */
	public void uploadData(String name, String data) {
		if (!session.isConnected()) {
			Log.w(TAG, "uploadData() called while not signed in");
			return;
		}
		session.platform.save(name, data);
	}

	/** The data saved under name, or null for none or when not connected. */
	public String downloadData(String name) {
		if (!session.isConnected()) {
			Log.w(TAG, "downloadData() called while not signed in");
			return null;
		}
		return session.platform.load(name);
	}

	/** The names of all saves, sorted; empty when not connected. */
	public List<String> getSaveList() {
		if (!session.isConnected()) {
			Log.w(TAG, "getSaveList() called while not signed in");
			return new ArrayList<String>();
		}
		return session.platform.saveNames();
	}
}
