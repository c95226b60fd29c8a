/*
 * Flashes the whole screen through one shared window that the game loop draws each frame, filling
 * it with the color on alternate frames until the count runs out.
 */
package cn.zaldelor.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.engine.DeviceInfo;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class ScreenFlash extends AbstractWindow implements IWindow{
	private static final ScreenFlash instance = new ScreenFlash();
	private int color;
	private int times;
	
	public static void start(int color,int times){
		GameMainLogic gl = GameMainLogic.getInstance();
		if(!gl.contains(instance)){
			instance.setFocus(false);
			instance.setFullScreen(false);
			instance.color = color;
			// Doubled so it counts frames: times 2 gives 4, drawn as 3 fill, 2 blank, 1 fill, 0
			// blank, and the window closes at -1.
			instance.times = times << 1;
			gl.add(instance);
		}
	}
	public static void stop(){
		instance.close();
	}
	
	public void draw(ICanvas g) {
		times--;
		if (times < 0)
			close();
		else if (times%2!=0){
			g.setColor(color);
			g.fillRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
		}
	}

}
