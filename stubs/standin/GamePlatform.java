/*
 * Stand-in for a games platform's services (sign-in, saved games, achievements), the part that
 * AmazonGameCircle and GooglePlayGames share: the real platforms are served by no registry, so
 * this keeps sign-in state, saves and unlocked achievements in memory for the life of the process.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GamePlatform {
	private boolean signedIn = false;
	private final Map<String, String> saves = new HashMap<String, String>();
	private final Set<String> achievements = new HashSet<String>();

	public synchronized void signIn() {
		signedIn = true;
	}

	public synchronized void signOut() {
		signedIn = false;
	}

	public synchronized boolean isSignedIn() {
		return signedIn;
	}

	public synchronized void unlockAchievement(String id) {
		achievements.add(id);
	}

	public synchronized boolean isUnlocked(String id) {
		return achievements.contains(id);
	}

	public synchronized void save(String name, String data) {
		saves.put(name, data);
	}

	/** The data saved under name, or null for none. */
	public synchronized String load(String name) {
		return saves.get(name);
	}

	/** The names of all saves, sorted. */
	public synchronized List<String> saveNames() {
		List<String> names = new ArrayList<String>(saves.keySet());
		names.sort(null);
		return names;
	}
}
