package cn.zaldelor.lua;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.util.Vector;

/**
 * The arguments and results of one call from Lua to a JavaFunction (bridge over LuaJ): get reads
 * the arguments (from 0) as Java objects, push adds a result.
 */
public class LuaCallFrame {
	private final Varargs args;
	private final Vector results = new Vector();

	LuaCallFrame(Varargs args) {
		this.args = args;
	}

	/** Argument index (0 is the first), null when absent or nil. */
	public Object get(int index) {
		return LuaState.toJava(args.arg(index + 1));
	}

	public void push(Object value) {
		results.addElement(LuaState.toLua(value));
	}

	/** The last n values pushed, as the function's results. */
	Varargs getResults(int n) {
		int size = results.size();
		if (n > size)
			n = size;
		LuaValue[] values = new LuaValue[n < 0 ? 0 : n];
		for (int i = 0; i < values.length; i++)
			values[i] = (LuaValue) results.elementAt(size - values.length + i);
		return LuaValue.varargsOf(values);
	}
}
