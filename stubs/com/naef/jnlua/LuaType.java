/*
 * Replacement for JNLua's LuaType: the Lua value types.
 */
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
