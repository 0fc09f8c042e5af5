package com.brarilio.cloudsaves;

import android.util.Log;

import com.amazon.gamecircle.AmazonGameCircle;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud saves through Amazon Whispersync, used only while the GameCircle session is connected.
 */
public class AmazonWhispersync implements CloudSaves {
	private static final String TAG = "AmazonWhispersync";

	private final AmazonGameCircleSession session;

	public AmazonWhispersync(AmazonGameCircleSession session) {
		this.session = session;
	}

	@Override
	public void uploadData(String name, String data) {
		if (!session.isConnected()) {
			Log.w(TAG, "uploadData() called while not signed in");
			return;
		}
		AmazonGameCircle.save(name, data);
	}

	@Override
	public String downloadData(String name) {
		if (!session.isConnected()) {
			Log.w(TAG, "downloadData() called while not signed in");
			return null;
		}
		return AmazonGameCircle.load(name);
	}

	@Override
	public List<String> getSaveList() {
		if (!session.isConnected()) {
			Log.w(TAG, "getSaveList() called while not signed in");
			return new ArrayList<String>();
		}
		return AmazonGameCircle.saveNames();
	}
}
