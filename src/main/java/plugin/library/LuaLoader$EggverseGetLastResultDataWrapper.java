/*
 * Gives Lua the function eggverseGetLastResultData, which hands the stack to
 * eggverse.getLastResultData and returns however many values that method reports pushing for Lua.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class LuaLoader$EggverseGetLastResultDataWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseGetLastResultDataWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseGetLastResultData";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		return loader.eggverse.getLastResultData(luaState);
	}

}
