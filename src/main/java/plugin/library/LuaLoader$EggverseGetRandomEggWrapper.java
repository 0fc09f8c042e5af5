/*
 * Gives Lua the function eggverseGetRandomEgg; invoke does no checks of its own and returns
 * eggverse.getRandomEgg's count of values left for Lua.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class LuaLoader$EggverseGetRandomEggWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseGetRandomEggWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseGetRandomEgg";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		return loader.eggverse.getRandomEgg(luaState);
	}

}
