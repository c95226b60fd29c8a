/*
 * Shakes the camera through one shared window added to the game loop. Starting saves the camera
 * position, the out-of-screen flag and the followed character, then detaches the camera. Each draw
 * jitters the camera two pixels around the saved point. The last frame puts the camera back and
 * restores both settings.
 */
package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameView;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class ScreenShake extends AbstractWindow implements IWindow {
	static private final ScreenShake instance = new ScreenShake();
	static public final byte SHAKE_UPDOWN = 0;
	static public final byte SHAKE_LTRB = 1;
	private int type;
	private int times;
	private GameCharacter focus;
	private int x;
	private int y;
	private boolean allowOutScreen;

	public static void start() {
		instance.setFocus(false);
		instance.times = 6;
		instance.type = SHAKE_LTRB;
		// If a shake is already running, times and type are overwritten but the saved camera state
		// is kept, since shake only takes its snapshot when the window is not yet added.
		instance.shake();
	}

	public static void start(int type, int times) {
		instance.setFocus(false);
		instance.times = times;
		instance.type = type;
		instance.shake();
	}

	private void shake() {
		GameMainLogic gl = GameMainLogic.getInstance();
		if (!gl.contains(this)) {
			GameView gc = gl.getGameView();
			x = gc.getCameraX();
			y = gc.getCameraY();
			allowOutScreen = gc.isEnableOutScreen();
			focus = gc.getFocus();
			gc.setFocus(null);
			gc.enableOutScreen(true);
			gl.add(this);
		}
	}

	private void resume() {
		GameMainLogic gl = GameMainLogic.getInstance();
		GameView gc = gl.getGameView();
		gc.enableOutScreen(allowOutScreen);
		gc.setFocus(focus);
		times = 0;
		close();
	}

	public void draw(ICanvas g) {
		GameMainLogic gl = GameMainLogic.getInstance();
		GameView gc = gl.getGameView();
		if (times <= 0)  {
			gc.shake(x,y);
			resume();
		}else {
			times--;
			int tempx,tempy;
			// With the default six frames, times runs from 5 down to 0, giving offsets +2, -2, +2,
			// -2, +2, -2.
			if (times%2==0){
				tempx = x - 2;
				tempy = y - 2;
			}else {
				tempx = x + 2;
				tempy = y + 2;
			}
			if(type == SHAKE_LTRB){
				gc.shake( tempx, tempy );
			}else {
				gc.shake( x, tempy );
			}
		}
	}

}
