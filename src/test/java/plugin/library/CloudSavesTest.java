/*
 * Drives the cloud-save and achievement functions through Lua and checks their effect on both
 * platform sessions, whose sign-in state and saved data outlive a single test. Every script is
 * prefixed with a set helper that calls cloudsaveSetPlatform. Until a platform is chosen, each
 * call does nothing, and afterwards a call acts only on the last platform chosen. The last two
 * tests drive the host controller through pause, resume and destroy to check reconnection and the
 * release of listeners.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.gamecircle.AmazonGameCircle;
import com.amazonaws.utils.AWSWrapper;
import com.ansca.corona.CoronaEnvironment;
import com.google.playgames.GooglePlayGames;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.luaj.vm2.Varargs;

/** The platform stand-ins keep their state for the process, so each test starts signed out. */
public class CloudSavesTest extends LuaTestBase {
	static final String SET = "local function set(p) lib.cloudsaveSetPlatform{platform=p} end ";

	@Before
	public void signOut() {
		AmazonGameCircle.PLATFORM.signOut();
		GooglePlayGames.PLATFORM.signOut();
	}

	Varargs run(String code) {
		return lua(SET + code);
	}

	@Test
	public void beforeAPlatformIsChosenNothingHappens() {
		Varargs r = run("lib.cloudsaveSignIn() lib.cloudsaveUploadData{name='n0', data='d'} "
				+ "lib.unlockAchievement{id='a0'} lib.cloudsaveSignOut() "
				+ "return lib.cloudsaveGetStatus(), lib.cloudsaveDownloadData{name='n0'}, #lib.cloudsaveGetSaveList()");
		// With no session chosen, the status is false, a download gives nil and the save list is
		// empty, and no sign-in or unlock reaches either platform.
		assertEquals("false nil 0", r.arg1() + " " + r.arg(2) + " " + r.arg(3));
		assertFalse(AmazonGameCircle.PLATFORM.isSignedIn() || GooglePlayGames.PLATFORM.isSignedIn());
		assertFalse(AmazonGameCircle.PLATFORM.isUnlocked("a0") || GooglePlayGames.PLATFORM.isUnlocked("a0"));
	}

	@Test
	public void setPlatformChoosesTheSessionAndAnotherStringKeepsIt() {
		// An unknown platform string such as xbox keeps the amazon session selected, so x is still
		// true. Signing out after switching back to amazon affects only that session.
		Varargs r = run("set('amazon') lib.cloudsaveSignIn() local a = lib.cloudsaveGetStatus() "
				+ "set('xbox') local x = lib.cloudsaveGetStatus() "
				+ "set('googleplay') local g = lib.cloudsaveGetStatus() "
				+ "lib.cloudsaveSignIn() set('amazon') lib.cloudsaveSignOut() "
				+ "return a, x, g, lib.cloudsaveGetStatus()");
		assertEquals("true true false false", r.arg1() + " " + r.arg(2) + " " + r.arg(3) + " " + r.arg(4));
		assertFalse(AmazonGameCircle.PLATFORM.isSignedIn());
		assertTrue(GooglePlayGames.PLATFORM.isSignedIn());
	}

	@Test
	public void savesAreKeptPerPlatformAndOnlyWhileSignedIn() {
		// Each pair runs the same script with the two platforms swapped, so a save written on one
		// platform must not show up on the other.
		String[][] cases = {{"amazon", "googleplay"}, {"googleplay", "amazon"}};
		for (String[] c : cases) {
			String n = "save-" + c[0];
			// An upload made before sign-in is not stored, so early and none are nil. The second
			// upload overwrites the first, so d is y, and after sign-out the list is empty.
			Varargs r = run("set('" + c[0] + "') lib.cloudsaveUploadData{name='" + n + "', data='early'} "
					+ "local early = lib.cloudsaveDownloadData{name='" + n + "'} lib.cloudsaveSignIn() "
					+ "local none = lib.cloudsaveDownloadData{name='" + n + "'} "
					+ "lib.cloudsaveUploadData{name='" + n + "', data='x'} "
					+ "lib.cloudsaveUploadData{name='" + n + "', data='y'} "
					+ "local d = lib.cloudsaveDownloadData{name='" + n + "'} "
					+ "local function has(l) for i = 1, #l do if l[i] == '" + n + "' then return true end end return false end "
					+ "local inList = has(lib.cloudsaveGetSaveList()) lib.cloudsaveSignOut() "
					+ "set('" + c[1] + "') lib.cloudsaveSignIn() "
					+ "local other = lib.cloudsaveDownloadData{name='" + n + "'} local otherList = has(lib.cloudsaveGetSaveList()) "
					+ "lib.cloudsaveSignOut() "
					+ "return early, none, d, inList, other, otherList, #lib.cloudsaveGetSaveList()");
			assertEquals(c[0], "nil nil y true nil false 0", r.arg1() + " " + r.arg(2) + " " + r.arg(3) + " "
					+ r.arg(4) + " " + r.arg(5) + " " + r.arg(6) + " " + r.arg(7));
		}
	}

	@Test
	public void unlockAchievementOnTheChosenPlatformWhileSignedIn() {
		// Unlocks made before sign-in are ignored, and each unlock goes only to the platform that
		// was current when it was called.
		run("set('googleplay') lib.unlockAchievement{id='g-out'} lib.cloudsaveSignIn() lib.unlockAchievement{id='g-in'} "
				+ "set('amazon') lib.unlockAchievement{id='a-out'} lib.cloudsaveSignIn() lib.unlockAchievement{id='a-in'} "
				+ "lib.cloudsaveSignOut()");
		assertTrue(GooglePlayGames.PLATFORM.isUnlocked("g-in"));
		assertTrue(AmazonGameCircle.PLATFORM.isUnlocked("a-in"));
		assertFalse(GooglePlayGames.PLATFORM.isUnlocked("g-out") || AmazonGameCircle.PLATFORM.isUnlocked("a-out"));
		assertFalse(AmazonGameCircle.PLATFORM.isUnlocked("g-in") || GooglePlayGames.PLATFORM.isUnlocked("a-in"));
	}

	@Test
	public void pauseDisconnectsAndResumeReconnectsOnlyASignedInSession() {
		run("set('googleplay') lib.cloudsaveSignIn()");
		// Pause signs the session out, and resume restores only a session that was signed in
		// before the pause. A session signed out from Lua stays signed out after a pause-resume
		// cycle.
		host.controller.pause();
		assertFalse(GooglePlayGames.PLATFORM.isSignedIn());
		host.controller.resume();
		assertTrue(run("return lib.cloudsaveGetStatus()").arg1().toboolean());
		run("lib.cloudsaveSignOut()");
		host.controller.pause().resume();
		assertFalse(GooglePlayGames.PLATFORM.isSignedIn());
	}

	@Test
	public void exitDisconnectsAndReleasesTheListenersAndClientManager() throws Exception {
		run("set('amazon') lib.cloudsaveSignIn() lib.init(function() end) lib.eggverseSetCallback(function() end)");
		// The loader is read by reflection from the static listeners list; the test relies on it
		// being the first entry.
		Field f = CoronaEnvironment.class.getDeclaredField("listeners");
		f.setAccessible(true);
		LuaLoader loader = (LuaLoader) ((List<?>) f.get(null)).get(0);
		Field l = LuaLoader.class.getDeclaredField("fListener");
		l.setAccessible(true);
		// -1 marks an unset listener reference. Both references must be set before teardown and
		// back at -1 after destroy, and the client manager must be cleared.
		assertNotEquals(-1, l.getInt(loader));
		assertNotEquals(-1, loader.fEggverseListener);
		host.controller.pause().stop().destroy();
		assertFalse(AmazonGameCircle.PLATFORM.isSignedIn());
		assertEquals(-1, l.getInt(loader));
		assertEquals(-1, loader.fEggverseListener);
		assertNull(AWSWrapper.getInstance().getClientManager());
	}
}
