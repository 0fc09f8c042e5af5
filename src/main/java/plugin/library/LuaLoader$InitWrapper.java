package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Hands the stack to the loader, which returns the count of Lua results.
 */
class LuaLoader$InitWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$InitWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "init";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		return loader.init(luaState);
	}

}
