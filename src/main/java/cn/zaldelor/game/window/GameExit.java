/*
 * Confirmation window for leaving. A Lua function fills in its contents, and a soft key or a tap
 * in a bottom corner either dismisses it or calls exitGame, depending on type.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * 游戏退出窗口
 */
public class GameExit extends AbstractWindow implements IWindow {

	private ImageModule im;

	/**
	 * 0：退出窗口；1：返回主菜单
	 */
	private int type;

	/**
	 * 构造器
	 */
	public GameExit(int type) {
		this.type = type;
		this.setFullScreen(true);
		im = ImageModule.load("I_System.xmod");
	}

	public void init() {
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaClosure luaExecutor = (LuaClosure) gl.getLuaState().getEnvironment().rawget("gameExit");
		// Passes this window and the type to the Lua gameExit function.
		gl.getLuaState().call(luaExecutor, this, new Long(type), null);
	}

	@Override
	public void keyEventHandler(int key, int evt) {
		if (evt != GameKeyboard.KEY_RELEASED && evt != GameKeyboard.POINTER_RELEASED && evt != GameKeyboard.POINTER_DRAGGED) {
			GameMainLogic gl = GameMainLogic.getInstance();
			if (evt == GameKeyboard.POINTER_PRESSED) {
				// A pointer press packs x in the high 16 bits and y in the low 16. Only taps below
				// y 400 in the outer 80 pixels become soft keys; any other tap becomes -1 and does
				// nothing.
				int px = (key >> 16) & 0xFFFF;
				int py = key & 0xFFFF;
				key = -1;
				if (py > 400) {
					if (px <= 80) {
						key = GameKeyboard.KEY_SOFT_LEFT;
					} else if (px >= 720) {
						key = GameKeyboard.KEY_SOFT_RIGHT;
					}
				}
			}
			if (key == GameKeyboard.KEY_BACK || key == GameKeyboard.KEY_SOFT_RIGHT) {
				close();
				// Type 1 also exits after dismissing.
				if (type == 1) { // 返回主菜单
					gl.exitGame();
				}
			} else if (key == GameKeyboard.KEY_SOFT_LEFT) {
				if (type == 0) // 退出游戏
					close();
				gl.exitGame();
			}
		}
	}

	@Override
	public void draw(ICanvas g) {
		super.draw(g);
		im.draw(g, 10, 390, 34, 0);
		im.draw(g, 710, 390, 35, 0);
	}

	@Override
	public void destroy() {
		im.dispose();
		this.removeAll();
	}

}
