/*
 * A full-screen window that either asks whether to turn music on (type 0) or adjusts the music
 * volume (type 1). init calls the Lua global gameSound with this window and the type, then reads
 * position, size, colors and a UI descriptor from the returned table. The descriptor is loaded as
 * an image module (UIType 1) or an animation (UIType 2); otherwise the volume is drawn as
 * rectangle bars. Key and touch input change the shared music object's level in steps of 20, and
 * each draw turns that level into a step index from 0 to 5.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameMusic;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameSound extends AbstractWindow implements IWindow {
	/**
	 * Holds the raw value from the Lua table until init replaces it with the loaded resource for
	 * UIType 1 or 2.
	 */
	private Object ui; 
	private GameMusic sound;
	private int type; //0，tips 1，volume
	private int x, y;
	private int uiType, frame, width, height, increase, color, fillColor;
	private ImageModule im;
	
	
	public GameSound(int type) {
		setFullScreen(true);
		this.type = type;
		GameMainLogic gl = GameMainLogic.getInstance();
		sound = gl.getMusic();
		im = ImageModule.load("I_System.xmod");
	}

	public void init() {
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget("gameSound"); 
		// If the script returns nil, every layout field keeps its zero default, and draw falls
		// back to UIType 0.
		LuaTable t = (LuaTable)gl.getLuaState().call(luaExecutor, this, new Long(type), null);
		if (t != null) {
			x = (int)BaseLib.rawTonumber(t.rawget("x")).longValue();
			y = (int)BaseLib.rawTonumber(t.rawget("y")).longValue();
			uiType = (int)BaseLib.rawTonumber(t.rawget("UIType")).longValue();
			ui = t.rawget("UI");
			width = (int)BaseLib.rawTonumber(t.rawget("width")).longValue();
			height = (int)BaseLib.rawTonumber(t.rawget("height")).longValue();
			increase = (int)BaseLib.rawTonumber(t.rawget("increase")).longValue();
			color = (int)BaseLib.rawTonumber(t.rawget("color")).longValue();
			fillColor = (int)BaseLib.rawTonumber(t.rawget("fillColor")).longValue();
			switch(uiType) {
			case 1:
				ui = ImageModule.load((String)ui);
				break;
			case 2:
				ui = Animation.load((String)ui);
				// Sets the starting animation frame to match the volume at open time.
				initVolumeAnimation();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void keyEventHandler(int key, int event) {
		if (event == GameKeyboard.KEY_RELEASED ||
				event == GameKeyboard.POINTER_RELEASED ||
				event == GameKeyboard.POINTER_DRAGGED)
			return;
		GameMainLogic gl = GameMainLogic.getInstance();
		// touch events carry the position packed as (x << 16) | y
		if (event == GameKeyboard.POINTER_PRESSED) {
			// Example: key 0x019000D2 gives px 400 and py 210, which is in the middle band and not
			// left of 400, so it becomes key 54.
			int px = ((key >> 16) & 0xffff);
			int py = (key & 0xffff);
			// Touches outside the soft-key corners and the middle band leave -1, which matches no
			// case below.
			key = -1;
			if (py > 400) {
				if (px <= 80) {
					key = GameKeyboard.KEY_SOFT_LEFT;
				} else if (px >= 720) {
					key = GameKeyboard.KEY_SOFT_RIGHT;
				}
			} else if (190 < py && py < 290) {
				if (px < 400) {
					key = 52;
				} else {
					key = 54;
				}
			}
		}
	
		if (type == 0) {
			if (key == GameKeyboard.KEY_SOFT_LEFT) {
				// The left soft key starts music and closes; the right soft key only closes.
				gl.getMusic().play();
				close();
			} else if (key == GameKeyboard.KEY_SOFT_RIGHT) {
				close();
			}
		} else if (type == 1) {
			switch(key) {
			case GameKeyboard.KEY_LEFT:
			case 52:
				int vol = gl.getMusic().getVolumeLevel();
				// The decrease is not clamped, so the stored level can drop below 0; display code
				// treats negatives as 0.
				vol -= 20; 
				sound.setVolumeLevel(vol);
				if (vol <= 0)	{ 
					sound.pause();
				}
				initVolumeAnimation();
				break;
			case GameKeyboard.KEY_SOFT_RIGHT:
			case GameKeyboard.KEY_BACK:
				close();
				break;
			case GameKeyboard.KEY_RIGHT:
			case 54:
				// The increase is capped at 100, and playback resumes or starts before the new
				// level is set.
				vol = gl.getMusic().getVolumeLevel() + 20;
				if (vol > 100) {
					vol = 100;
				}
				if (sound.isOn()) {
					sound.resume();
				} else {
					sound.play();
				}
				sound.setVolumeLevel(vol);	
				initVolumeAnimation();
			}
		}
	}
	
	private void initVolumeAnimation() {
		GameMainLogic gl = GameMainLogic.getInstance();
		int vol = gl.getMusic().getVolumeLevel();
		if (vol < 0) vol = 0;
		// Rounds to the nearest step of 20, rounding up once the remainder reaches 5: 65 gives 3
		// remainder 5, so index 4; 64 gives index 3; 100 gives 5.
		int mod = vol % 20;
		int index = vol / 20;
		if (mod >= 5) index += 1; //index 0-5
		
		if (uiType == 2 && ui != null) {
			// Starts the act for this index at its first frame; draw continues from the stored
			// frame.
			frame = ((Animation)ui).setActCurrentFrame(index, 0);
		}
	}

	@Override
	public void draw(ICanvas g) {
		super.draw(g);
		if (type == 1) {
			GameMainLogic gl = GameMainLogic.getInstance();
			int vol = gl.getMusic().getVolumeLevel();
			if (vol < 0) vol = 0;
			int mod = vol % 20;
			int index = vol / 20;
			if (mod >= 5) index += 1; //index 0-5
			
			int startX = x, startY = y;
			switch(uiType) {
			case 0:
				// Bar i is drawn increase*(i-1) higher and increase*i taller, so all five bottoms
				// line up at y+height+increase; bars up to index use fillColor.
				for (int i = 1; i <= 5; i ++) {
					if (i <= index) {
						g.setColor(fillColor);
					} else {
						g.setColor(color);
					}
					
					g.fillRect(startX, startY, width-1, height + increase * i);
					startX += width;
					startY -= increase;
				}
				break;
			case 1:
				((ImageModule)ui).draw(g, x, y, index, 3);
				break;
			case 2:
				frame = ((Animation)ui).nextFrame(index, frame);
				((Animation)ui).draw(g, x, y, index, frame, 0, false);
				break;
			}
		}
		// Fixed system icons drawn for both window types.
		im.draw(g, 520, 208, 30, 0);
		im.draw(g, 190, 208, 31, 0);
		im.draw(g, 710, 390, 35, 0);
	}

	@Override
	public void destroy() {
		// Of ui, only uiType 1 and 2 hold a loaded resource to dispose.
		if (uiType == 1) {
			((ImageModule)ui).dispose();
		} else if (uiType == 2) {
			((Animation)ui).dispose();
		}
		im.dispose();
		removeAll();
	}

}
