/*
 * Gives Lua the function eggverseHeartEgg; each call hands the stack to eggverse.heartEgg and
 * returns its count of Lua results unchanged.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class LuaLoader$EggverseHeartEggWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseHeartEggWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseHeartEgg";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		return loader.eggverse.heartEgg(luaState);
	}

}
