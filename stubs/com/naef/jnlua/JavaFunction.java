/*
 * Replacement for JNLua's JavaFunction (JNLua binds C Lua through JNI; this project hands on to
 * LuaJ instead). Only the members the plug-in uses.
 */
package com.naef.jnlua;

public interface JavaFunction {
	/** Called with the Lua arguments on the stack; returns how many values it pushed as results. */
	int invoke(LuaState luaState);
}
