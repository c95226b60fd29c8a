package cn.zaldelor.lua;

/**
 * A Lua table seen from Java (bridge over LuaJ, see LuaTableImpl). Keys and values are Java
 * objects converted as LuaState describes: numbers come back as Long.
 */
public interface LuaTable {
	public Object rawget(Object key);

	public Object rawget(int index);

	public void rawset(Object key, Object value);

	/** The length of the array part, as Lua's # operator without metamethods. */
	public int len();
}
