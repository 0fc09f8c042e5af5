package plugin.library;

import com.ansca.corona.CoronaLua;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Keeps a reference to a listener for eggverse events and names the client's result tables after
 * the event, releasing the one to an earlier listener; a non-listener argument is ignored.
 */
class LuaLoader$EggverseSetCallbackWrapper implements NamedJavaFunction {
	final LuaLoader loader;
	LuaLoader$EggverseSetCallbackWrapper(LuaLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String getName() {
		return "eggverseSetCallback";
	}
	
	@Override
	public int invoke(LuaState luaState) {
		if (CoronaLua.isListener(luaState, 1, LuaLoader.EGGVERSE_EVENT_NAME)) {
			CoronaLua.deleteRef(luaState, loader.fEggverseListener);
			loader.fEggverseListener = CoronaLua.newRef(luaState, 1);
			loader.eggverse.setListener(loader.fEggverseListener, LuaLoader.EGGVERSE_EVENT_NAME);
		}
		return 0;
	}

}
