/*
 * Lets Lua call the loader's eggverse guest-list update routine under the name
 * eggverseUpdateGuestList.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class LuaLoader$EggverseUpdateGuestListWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseUpdateGuestListWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseUpdateGuestList";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		// Lua arguments arrive on luaState's stack; the return value counts the results pushed.
		return loader.eggverse.updateGuestList(luaState);
	}

}
