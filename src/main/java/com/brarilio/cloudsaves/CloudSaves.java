package com.brarilio.cloudsaves;

import java.util.List;

/**
 * Named saves kept by a game platform. Each works only while the platform's session is connected.
 */
public interface CloudSaves {
	/** Stores data under name; does nothing unless connected. */
	void uploadData(String name, String data);

	/** The data saved under name, or null for none or when not connected. */
	String downloadData(String name);

	/** The names of all saves, sorted; empty when not connected. */
	List<String> getSaveList();
}
