/*
 * Full-screen help or about page whose text box is set up by Lua. init calls gameHelp for type 0
 * or gameAbout otherwise, passing a new GameText, then copies the returned table into it and adds
 * it as a child. Keys go to that text box, and back or a bottom-right tap closes the window.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameHelpAbout extends AbstractWindow implements IWindow {
	private ImageModule im;

	private GameText ts;

	private int type;

	/**
	 * 构造器
	 */
	public GameHelpAbout(int type) {
		this.type = type;
		this.setFullScreen(true);
		im = ImageModule.load("I_System.xmod");
	}

	public void init() {
		GameMainLogic gl = GameMainLogic.getInstance();
		String func;
		if (type == 0) {
			func = "gameHelp";
		} else { // type = 1
			func = "gameAbout";
		}
		LuaClosure luaExecutor = (LuaClosure) gl.getLuaState().getEnvironment().rawget(func);
		ts = new GameText();
		// The Lua function must return a table with content, x, y, width, height and align;
		// scroll_bar is optional and adds a scroll bar.
		LuaTable t = (LuaTable) gl.getLuaState().call(luaExecutor, this, ts,null);
		String help = BaseLib.rawTostring(t.rawget("content"));
		int x = (int) BaseLib.rawTonumber(t.rawget("x")).longValue();
		int y = (int) BaseLib.rawTonumber(t.rawget("y")).longValue();
		int w = (int) BaseLib.rawTonumber(t.rawget("width")).longValue();
		int h = (int) BaseLib.rawTonumber(t.rawget("height")).longValue();
		byte align = (byte) BaseLib.rawTonumber(t.rawget("align")).longValue();
		ts.init(help, x, y, w, h);
		ts.setTxtMode(align, 0, 0);
		LuaTable ltScrollBar = (LuaTable) t.rawget("scroll_bar");
		if (ltScrollBar != null) {
			int scrollbarType = (int) BaseLib.rawTonumber(ltScrollBar.rawget("scrollbar_type")).longValue();
			Object scrollbar = ltScrollBar.rawget("scrollbar");
			int scroll = (int) BaseLib.rawTonumber(ltScrollBar.rawget("scroll")).longValue();
			int cursorType = (int) BaseLib.rawTonumber(ltScrollBar.rawget("cursor_type")).longValue();
			Object cursor = ltScrollBar.rawget("cursor");
			int cursorId = (int) BaseLib.rawTonumber(ltScrollBar.rawget("cursor_id")).longValue();
			ts.initScrollBar(scrollbarType, scrollbar, scroll, cursorType, cursor, cursorId);
		}
		this.addComponent(ts);
	}

	@Override
	public void keyEventHandler(int key, int evt) {
		// No event kind is filtered here, so releases and drags also reach the text box.
		if (evt == GameKeyboard.POINTER_PRESSED) {
			int px = (key >> 16) & 0xFFFF;
			int py = key & 0xFFFF;
			if (py > 400) {
				if (px >= 720) {
					key = GameKeyboard.KEY_SOFT_RIGHT;
				}
			}
		}
		if (key == GameKeyboard.KEY_BACK || key == GameKeyboard.KEY_SOFT_RIGHT) {
			close();
		}
		// ts stays null until init runs, and the key is still passed on after close.
		if (ts != null) {
			ts.keyEventHandler(key, evt);
		}
	}

	@Override
	public void draw(ICanvas g) {
		super.draw(g);
		im.draw(g, 710, 390, 35, 0);
	}

	@Override
	public void destroy() {
		ts = null;
		this.removeAll();
	}
}
