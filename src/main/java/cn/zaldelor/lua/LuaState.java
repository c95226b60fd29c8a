package cn.zaldelor.lua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * The Lua interpreter of the game: a thin bridge over LuaJ's standard globals. It loads script
 * assets, calls Lua functions and converts values between Lua and Java:
 * nil is null, booleans Boolean, strings String, numbers Long, tables LuaTable, functions
 * LuaClosure, coroutines LuaThread; a JavaFunction goes into Lua as a function and any other Java
 * object as LuaJ userdata (scripts can call its public methods) that comes back as the same
 * object.
 */
public class LuaState {
	private final Globals globals;
	private final LuaTable environment;

	/** print writes to out. */
	public LuaState(PrintStream out) {
		globals = JsePlatform.standardGlobals();
		globals.STDOUT = out;
		environment = new LuaTableImpl(globals);
	}

	/** The global table. */
	public LuaTable getEnvironment() {
		return environment;
	}

	/**
	 * Loads the script asset name (Lua source or a LuaJ binary chunk) through ResourceManager as
	 * a function whose globals are env. A missing asset or a syntax error throws LuaError.
	 */
	public LuaClosure loadByteCodeFromResource(String name, LuaTable env) {
		InputStream in = null;
		try {
			in = ResourceManager.getInstance().getStream(name);
			return new LuaClosure(globals.load(in, name, "bt", toLua(env)));
		} catch (IOException e) {
			throw new LuaError("cannot read " + name + ": " + e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Calls f with the three arguments (null is passed as nil) and returns its first result; a
	 * null f or a Lua error throws LuaError.
	 */
	public Object call(LuaClosure f, Object arg1, Object arg2, Object arg3) {
		LuaValue[] args = { toLua(arg1), toLua(arg2), toLua(arg3) };
		return toJava(toLua(f).invoke(LuaValue.varargsOf(args)).arg1());
	}

	static Object toJava(LuaValue v) {
		switch (v.type()) {
		case LuaValue.TBOOLEAN:
			return Boolean.valueOf(v.toboolean());
		case LuaValue.TNUMBER:
			return new Long(v.tolong());
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TTABLE:
			return new LuaTableImpl((org.luaj.vm2.LuaTable) v);
		case LuaValue.TFUNCTION:
			return new LuaClosure(v);
		case LuaValue.TTHREAD:
			return new LuaThread(v);
		case LuaValue.TUSERDATA:
		case LuaValue.TLIGHTUSERDATA:
			return v.touserdata();
		default:
			return null;
		}
	}

	static LuaValue toLua(Object o) {
		if (o == null)
			return LuaValue.NIL;
		if (o instanceof String)
			return LuaValue.valueOf((String) o);
		if (o instanceof Boolean)
			return LuaValue.valueOf(((Boolean) o).booleanValue());
		if (o instanceof Number)
			return LuaInteger.valueOf(((Number) o).longValue());
		if (o instanceof LuaTableImpl)
			return ((LuaTableImpl) o).table;
		if (o instanceof LuaClosure)
			return ((LuaClosure) o).function;
		if (o instanceof LuaThread)
			return ((LuaThread) o).thread;
		if (o instanceof JavaFunction)
			return new JavaFunctionValue((JavaFunction) o);
		return CoerceJavaToLua.coerce(o);
	}

	/** A JavaFunction as a LuaJ function: its results are the values it pushed. */
	private static final class JavaFunctionValue extends VarArgFunction {
		private final JavaFunction function;

		JavaFunctionValue(JavaFunction function) {
			this.function = function;
		}

		public Varargs invoke(Varargs args) {
			LuaCallFrame frame = new LuaCallFrame(args);
			return frame.getResults(function.call(frame, args.narg()));
		}
	}
}
