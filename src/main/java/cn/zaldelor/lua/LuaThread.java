package cn.zaldelor.lua;

import org.luaj.vm2.LuaValue;

/**
 * A Lua coroutine seen from Java (bridge over LuaJ): it holds the LuaJ coroutine, which goes back
 * into Lua unchanged, and the number of the event the coroutine waits for (set by game.wait).
 */
public class LuaThread {
	final LuaValue thread;
	private int event;

	LuaThread(LuaValue thread) {
		this.thread = thread;
	}

	public int getEvent() {
		return event;
	}

	public void setEvent(int event) {
		this.event = event;
	}
}
