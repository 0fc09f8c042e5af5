/*
 * Gives Lua the function eggverseCheckWebstore, which hands the whole Lua stack to the loader's
 * eggverse object and returns its count of Lua results.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class LuaLoader$EggverseCheckWebstoreWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseCheckWebstoreWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseCheckWebstore";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		return loader.eggverse.checkWebstore(luaState);
	}

}
