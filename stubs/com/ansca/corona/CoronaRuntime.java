/*
 * Stand-in for the engine's CoronaRuntime: holds the Lua state that runs the game code.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();

	public LuaState getLuaState() {
		return luaState;
	}
}
