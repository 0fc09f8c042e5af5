/*
 * Stand-in for Google Play Games with Saved Games: the real platform is served by no registry, so
 * this keeps sign-in state, saves and unlocked achievements in memory for the life of the process.
 */
package com.google.playgames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GooglePlayGames {
	private static boolean signedIn = false;
	private static final Map<String, String> saves = new HashMap<String, String>();
	private static final Set<String> achievements = new HashSet<String>();

	private GooglePlayGames() {}

	public static synchronized void signIn() {
		signedIn = true;
	}

	public static synchronized void signOut() {
		signedIn = false;
	}

	public static synchronized boolean isSignedIn() {
		return signedIn;
	}

	public static synchronized void unlockAchievement(String id) {
		achievements.add(id);
	}

	public static synchronized boolean isUnlocked(String id) {
		return achievements.contains(id);
	}

	public static synchronized void save(String name, String data) {
		saves.put(name, data);
	}

	/** The data saved under name, or null for none. */
	public static synchronized String load(String name) {
		return saves.get(name);
	}

	/** The names of all saves, sorted. */
	public static synchronized List<String> saveNames() {
		List<String> names = new ArrayList<String>(saves.keySet());
		names.sort(null);
		return names;
	}
}
