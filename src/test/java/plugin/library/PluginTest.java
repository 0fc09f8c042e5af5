/*
 * Checks the plug-in's other functions from Lua inside the host: the module table require returns,
 * how init keeps its listener, the logging file helpers and the disk-space query. Where Lua return
 * values say too little, the tests read plug-in state by reflection or read the Corona log tag
 * through Robolectric's ShadowLog.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import org.junit.Test;
import org.luaj.vm2.Varargs;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PluginTest extends LuaTestBase {
	@Test
	public void requireReturnsTheModuleWithAllFunctions() {
		// Counts only function-valued entries; the identity check holds because the module is
		// cached in package.loaded.
		Varargs r = lua("local n = 0 for k, v in pairs(lib) do if type(v) == 'function' then n = n + 1 end end "
				+ "return n, lib == require 'plugin.library'");
		assertEquals(38, r.arg1().toint());
		assertEquals(true, r.arg(2).toboolean());
	}

	@Test
	public void initKeepsAReferenceOnlyToAListener() throws Exception {
		// 42 and a table without a pluginlibraryevent function are both ignored, so fListener
		// stays -1.
		lua("lib.init(42) lib.init({})");
		Field listeners = CoronaEnvironment.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		// The listener list is cleared when an activity is created, so its first entry is this
		// host's plug-in loader.
		Object loader = ((List<?>) listeners.get(null)).get(0);
		Field listener = LuaLoader.class.getDeclaredField("fListener");
		listener.setAccessible(true);
		assertEquals(-1, listener.getInt(loader));
		lua("lib.init({pluginlibraryevent = function() end})");
		int tableRef = listener.getInt(loader);
		assertTrue(tableRef > 0);
		// A function replaces the table with a newer registry reference, since references here are
		// numbered upward from 1, and a string is ignored rather than clearing it.
		lua("lib.init(function() end) lib.init('not a listener')");
		assertTrue(listener.getInt(loader) > tableRef);
	}

	@Test
	public void fileFunctionsLogTheStorageRootsAndReturnNothing() throws Exception {
		File saved = new File(host.controller.get().getFilesDir(), "saves/slot1.dat");
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), new byte[] {1});
		// Clearing first keeps earlier log lines out of the counts below.
		ShadowLog.clear();
		Varargs r = lua("return select('#', lib.getOpenFileHandles()), select('#', lib.copyToExternalStorage())");
		assertEquals(0, r.arg1().toint() + r.arg(2).toint());
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Corona")) {
			logged.add(item.msg);
		}
		assertTrue(logged.contains("getOpenFileHandles() called on Android device"));
		// Eight log lines report what a call returned, and the walk of the app files reaches the
		// file written above.
		assertEquals(8, logged.stream().filter(m -> m.contains(") returned ")).count());
		assertTrue(logged.contains("File found: " + saved.getPath()));

		ShadowLog.clear();
		// setup() runs onCreate, which makes this activity the environment's current one, so the
		// plug-in sees its null external directories, logs both and still returns nothing.
		CoronaActivity unmounted = Robolectric.buildActivity(UnmountedActivity.class).setup().get();
		assertEquals(0, unmounted.getRuntime().getLuaState().getGlobals()
				.load("return select('#', require('plugin.library').copyToExternalStorage())").call().toint());
		assertEquals(2, ShadowLog.getLogsForTag("Corona").stream().filter(i -> i.msg.endsWith("Dir() returned null")).count());
	}

	/** An activity on a device whose external storage is not mounted. */
	public static class UnmountedActivity extends CoronaActivity {
		@Override
		public File getExternalCacheDir() {
			return null;
		}

		@Override
		public File getExternalFilesDir(String type) {
			return null;
		}
	}

	@Test
	public void checkRemainingDiskSpaceMeasuresTheAppStorage() {
		double reported = lua("return lib.checkRemainingDiskSpace()").arg1().todouble();
		double free = host.controller.get().getFilesDir().getUsableSpace();
		assertTrue(reported > 0);
		// The plug-in's figure need only lie within 256 MB of the usable space measured here, as
		// free space can change between the two readings.
		assertEquals(free, reported, 256e6);
	}
}
