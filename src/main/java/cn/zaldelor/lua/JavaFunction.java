package cn.zaldelor.lua;

/**
 * A Java function that Lua scripts can call (bridge over LuaJ: LuaState turns it into a LuaJ
 * function). It reads its arguments from the call frame, pushes its results on it and returns how
 * many values it pushed.
 */
public interface JavaFunction {
	public int call(LuaCallFrame callFrame, int nArguments);
}
