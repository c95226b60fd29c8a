package cn.zaldelor.lua;

import org.luaj.vm2.LuaValue;

/**
 * Raw conversions of Lua values already in Java form (bridge over LuaJ, which does the parsing
 * and number formatting the Lua way).
 */
public final class BaseLib {
	private BaseLib() {
	}

	/**
	 * The number a value stands for, as Long: a Long itself, any other Number truncated, a string
	 * Lua reads as a number ("12", " 0x1F "); null for anything else.
	 */
	public static Long rawTonumber(Object o) {
		if (o instanceof Long)
			return (Long) o;
		if (o instanceof Number)
			return new Long(((Number) o).longValue());
		if (o instanceof String) {
			LuaValue n = LuaValue.valueOf((String) o).tonumber();
			return n.isnil() ? null : new Long(n.tolong());
		}
		return null;
	}

	/**
	 * A string as it is and a number in Lua's string form (12 gives "12"); null for anything
	 * else.
	 */
	public static String rawTostring(Object o) {
		if (o instanceof String)
			return (String) o;
		if (o instanceof Number)
			return String.valueOf(((Number) o).longValue());
		return null;
	}
}
