package cn.zaldelor.lua;

/**
 * LuaTable over a LuaJ table (bridge over LuaJ). Wrapping the same LuaJ table twice gives two
 * wrappers of one table.
 */
public class LuaTableImpl implements LuaTable {
	final org.luaj.vm2.LuaTable table;

	/** A new, empty table. */
	public LuaTableImpl() {
		this(new org.luaj.vm2.LuaTable());
	}

	LuaTableImpl(org.luaj.vm2.LuaTable table) {
		this.table = table;
	}

	public Object rawget(Object key) {
		return LuaState.toJava(table.rawget(LuaState.toLua(key)));
	}

	public Object rawget(int index) {
		return LuaState.toJava(table.rawget(index));
	}

	public void rawset(Object key, Object value) {
		table.rawset(LuaState.toLua(key), LuaState.toLua(value));
	}

	public int len() {
		return table.rawlen();
	}
}
