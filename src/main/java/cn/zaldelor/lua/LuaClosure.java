package cn.zaldelor.lua;

import org.luaj.vm2.LuaValue;

/**
 * A Lua function seen from Java (bridge over LuaJ): it holds the LuaJ function value, which
 * LuaState.call invokes.
 */
public class LuaClosure {
	final LuaValue function;

	LuaClosure(LuaValue function) {
		this.function = function;
	}
}
