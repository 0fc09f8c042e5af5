package plugin.library;

import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;

/**
 * Starts the example host for each test and runs Lua test code in it, after a prelude that
 * requires the plug-in as lib and defines wait(), which polls eggverseGetLastResultData() frame by
 * frame until the result is no longer in progress and returns it.
 */
@RunWith(HostRunner.class)
public abstract class LuaTestBase {
	static final String PRELUDE = "local lib = require 'plugin.library' "
			+ "local function wait() local r repeat coroutine.yield() r = lib.eggverseGetLastResultData() "
			+ "until r.resultcode ~= 2 return r end ";

	Host host;

	@Before
	public void startHost() throws Exception {
		host = Host.start();
	}

	@After
	public void stopHost() {
		host.stop();
	}

	Varargs lua(String code) {
		return host.run(PRELUDE + code);
	}
}
