/*
 * Replacement for JNLua's LuaState. JNLua binds the C Lua through JNI, which is not to be had here;
 * this class keeps JNLua's stack API for the members the plug-in calls and hands the work on to
 * LuaJ, a pure-Java Lua. Each call of a Java function from Lua gets its own stack holding the
 * arguments, as in JNLua. Lua's require of a module name X also finds the engine's plug-ins: it
 * creates class X.LuaLoader and calls it with the module name, as the engine does.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
	public static final int REGISTRYINDEX = -1001000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private List<LuaValue> stack = new ArrayList<LuaValue>();
	private int nextRef = 1;

	public LuaState() {
		LuaTable searchers = (LuaTable) globals.get("package").get("searchers");
		searchers.insert(2, new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue name) {
				final Class<?> loaderClass;
				try {
					loaderClass = Class.forName(name.tojstring() + ".LuaLoader", true, LuaState.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					return valueOf("\n\tno plug-in class '" + name + ".LuaLoader'");
				}
				return new VarArgFunction() {
					@Override
					public Varargs invoke(Varargs args) {
						try {
							return function((JavaFunction) loaderClass.getDeclaredConstructor().newInstance()).invoke(args);
						} catch (ReflectiveOperationException e) {
							throw new LuaError(e);
						}
					}
				};
			}
		});
	}

	/** The LuaJ globals, for the host that runs game code. */
	public Globals getGlobals() {
		return globals;
	}

	// Stack

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size();
	}

	public void pop(int count) {
		for (int n = 0; n < count; n++) {
			popValue();
		}
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void newTable() {
		push(new LuaTable());
	}

	// Types and values

	public LuaType type(int index) {
		return LuaType.values()[Math.max(get(index).type(), 0)];
	}

	public boolean isBoolean(int index) {
		return get(index).isboolean();
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	public double toNumber(int index) {
		LuaValue n = get(index).tonumber();
		return n.isnil() ? 0 : n.todouble();
	}

	/** A string or number as a string, else null, as in JNLua. */
	public String toString(int index) {
		LuaValue v = get(index);
		return v.isstring() ? v.tojstring() : null;
	}

	// Tables

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, popValue());
	}

	/** t[k] = v, where t is at index, k just below the top and v on top; pops k and v. */
	public void setTable(int index) {
		LuaValue table = get(index);
		LuaValue value = popValue();
		table.set(popValue(), value);
	}

	/** t[key] = v without metamethods, where v is on top; pops v. */
	public void rawSet(int index, int key) {
		LuaValue table = get(index);
		table.rawset(key, popValue());
	}

	/** Pops a key and pushes the next key and value of the table at index, or returns false at the end. */
	public boolean next(int index) {
		LuaValue table = get(index);
		Varargs entry = table.next(popValue());
		if (entry.arg1().isnil()) {
			return false;
		}
		push(entry.arg1());
		push(entry.arg(2));
		return true;
	}

	/** Pops the top value into a new slot of the table at index and returns the slot number. */
	public int ref(int index) {
		LuaValue value = popValue();
		if (value.isnil()) {
			return -1;
		}
		int ref = nextRef++;
		get(index).rawset(ref, value);
		return ref;
	}

	public void unref(int index, int ref) {
		if (ref > 0) {
			get(index).rawset(ref, LuaValue.NIL);
		}
	}

	// Modules

	/** Registers the functions in a module table, also kept in package.loaded, and pushes it. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue loaded = globals.get("package").get("loaded");
		LuaValue module = loaded.get(moduleName);
		if (!module.istable()) {
			module = new LuaTable();
			LuaValue parent = globals;
			String[] parts = moduleName.split("\\.");
			for (int i = 0; i < parts.length - 1; i++) {
				if (!parent.get(parts[i]).istable()) {
					parent.set(parts[i], new LuaTable());
				}
				parent = parent.get(parts[i]);
			}
			parent.set(parts[parts.length - 1], module);
			loaded.set(moduleName, module);
		}
		for (NamedJavaFunction f : functions) {
			module.set(f.getName(), function(f));
		}
		push(module);
	}

	/** A LuaJ function that calls f with its arguments as the stack and returns what f pushed. */
	private LuaValue function(final JavaFunction f) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int results = f.invoke(LuaState.this);
					List<LuaValue> top = stack.subList(stack.size() - results, stack.size());
					return varargsOf(top.toArray(new LuaValue[results]));
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				} finally {
					stack = caller;
				}
			}
		};
	}
}
