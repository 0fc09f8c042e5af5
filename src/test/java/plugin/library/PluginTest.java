package plugin.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.luaj.vm2.Varargs;

public class PluginTest extends LuaTestBase {
	@Test
	public void requireReturnsTheModuleWithAllFunctions() {
		Varargs r = lua("local n = 0 for k, v in pairs(lib) do if type(v) == 'function' then n = n + 1 end end "
				+ "return n, lib == require 'plugin.library'");
		assertEquals(38, r.arg1().toint());
		assertEquals(true, r.arg(2).toboolean());
	}
}
