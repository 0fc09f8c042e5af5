/*
 * Lets Lua call the loader's eggverse trick-or-treat routine under the name eggverseTrickOrTreat.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class LuaLoader$EggverseTrickOrTreatWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseTrickOrTreatWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseTrickOrTreat";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		// The eggverse field is read at call time, so each call reaches whatever the loader then
		// holds.
		return loader.eggverse.trickOrTreat(luaState);
	}

}
