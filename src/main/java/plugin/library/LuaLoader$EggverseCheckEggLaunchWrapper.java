/*
 * Exposes eggverseCheckEggLaunch to Lua by handing each call and its LuaState to the loader's
 * eggverse client, which LuaLoader.invoke must have created first.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class LuaLoader$EggverseCheckEggLaunchWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseCheckEggLaunchWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseCheckEggLaunch";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		return loader.eggverse.checkEggLaunch(luaState);
	}

}
