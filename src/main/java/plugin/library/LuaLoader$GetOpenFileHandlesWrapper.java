package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Hands the stack to the loader, which returns the count of Lua results.
 */
class LuaLoader$GetOpenFileHandlesWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$GetOpenFileHandlesWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "getOpenFileHandles";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		return loader.getOpenFileHandles(luaState);
	}

}
