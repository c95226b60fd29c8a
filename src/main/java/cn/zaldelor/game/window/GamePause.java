/*
 * Full-screen window that takes focus when built and lets the Lua function gamePause fill it,
 * passing itself as the argument; it closes on the right soft key or on a press in the
 * bottom-right corner.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GamePause extends AbstractWindow implements IWindow
{

	public GamePause()
	{
		this.setFullScreen(true);
		this.setFocus(true);
		init();
	}

	private void init()
	{
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget("gamePause");
		gl.getLuaState().call(luaExecutor, this, null, null);
	}

	public void keyEventHandler(int key, int type) 
	{
		// ignore released, pointer released and pointer dragged
		if(type == GameKeyboard.KEY_RELEASED || type == GameKeyboard.POINTER_RELEASED ||
				type == GameKeyboard.POINTER_DRAGGED){
			return;
		}
		// pointer pressed: bottom corners act as soft keys
		if(type == GameKeyboard.POINTER_PRESSED){
			int px = (key >> 16) & 0xFFFF;
			int py = key &0xFFFF;
			// The corner zones are 80 px wide and span the bottom 1.5 text rows; the left one maps
			// to the left soft key, which this window ignores.
			if(type == GameKeyboard.POINTER_PRESSED && py > 480 - GameText.TXT_H*3 / 2)
			{
				if(px <= 80)
				{
					key = GameKeyboard.KEY_SOFT_LEFT;
				}
				else if(px >= 720)
				{
					key = GameKeyboard.KEY_SOFT_RIGHT;
				}
			}
		}
		if(key == GameKeyboard.KEY_SOFT_RIGHT)
		{
			this.close();
		}
	}

	public void destroy() 
	{
		this.removeAll();
	}

}
