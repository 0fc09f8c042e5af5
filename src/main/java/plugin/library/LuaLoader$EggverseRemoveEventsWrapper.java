/*
 * Gives Lua the function eggverseRemoveEvents, forwarding each call's stack to
 * eggverse.removeEvents and returning that method's count of values pushed for Lua.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class LuaLoader$EggverseRemoveEventsWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseRemoveEventsWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseRemoveEvents";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		return loader.eggverse.removeEvents(luaState);
	}

}
