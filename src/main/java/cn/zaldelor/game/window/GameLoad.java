/*
 * Full-screen loading window that does one step of work per draw call and closes when done. Type 0
 * loads each GAME_PRELOAD resource, then builds each CHARACTERS entry. Type 1 creates and loads a
 * Scene over ten steps. Type 2 fills a bar over level steps, and type 3 shows black for a while. A
 * Lua gameLoad table sets the bar's position and color.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.TMFunctions;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * 游戏场景预加载
 */
public class GameLoad extends AbstractWindow implements IWindow {

	private LuaTable table;

	private LuaTable actors;

	private int color;

	/**
	 * 进度条位置参数
	 */
	private int progressX, progressY, progressW, progressH;

	/**
	 * 当前游戏进度 0: 游戏预加载， 1: 场景内加载， 2: 通用加载， 3: 黑屏等待
	 */
	private int type;

	private int level;

	private int loadProgress;

	private int load;

	public GameLoad(int type, int level) {
		this.setFullScreen(true);
		this.type = type;
		this.level = level;
		// The step at which drawLoadLevel calls loadLevel.
		load = TMFunctions.RandomPositive(7) + 2;
		this.init();
	}

	public final void init() {
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaClosure luaExecutor = (LuaClosure) gl.getLuaState().getEnvironment().rawget("gameLoad");
		LuaTable t = (LuaTable) gl.getLuaState().call(luaExecutor, this, null,null);
		// Without a table, the bar geometry and color stay 0.
		if (t != null) {
			progressX = (int) BaseLib.rawTonumber(t.rawget("x")).longValue();
			progressY = (int) BaseLib.rawTonumber(t.rawget("y")).longValue();
			progressW = (int) BaseLib.rawTonumber(t.rawget("width")).longValue();
			progressH = (int) BaseLib.rawTonumber(t.rawget("height")).longValue();
			color = (int) BaseLib.rawTonumber(t.rawget("color")).longValue();
		}
		if (type == 0) {
			table = (LuaTable) gl.getLuaState().getEnvironment().rawget("GAME_PRELOAD");
			actors = (LuaTable) gl.getLuaState().getEnvironment().rawget("CHARACTERS");
			// One slot per CHARACTERS entry, filled by drawLoadTitle.
			gl.characters = new GameCharacter[actors.len()];
		}
	}

	@Override
	public void draw(ICanvas g) {
		super.draw(g);
		if (type == 0) {
			drawLoadTitle(g);
		} else if (type == 1) {
			drawLoadLevel(g);
		} else if (type == 2) {
			drawLoadGeneral(g);
		} else if (type == 3) {
			g.setColor(0);
			g.fillRect(0, 0, 800, 480);
			// Black for level + 1 draws: with level 3 the window closes on the fourth.
			loadProgress++;
			if (loadProgress > level) {
				close();
			}
		}
	}

	private void drawLoadTitle(ICanvas g) {
		int n = table.len();
		int m = actors.len();
		GameMainLogic gl = GameMainLogic.getInstance();
		if (loadProgress < n) { // 加载Resource
			// Lua tables are 1-based, hence + 1. The file extension picks the loader, and a name
			// with no known extension is called as a global Lua function.
			String name = BaseLib.rawTostring(table.rawget(loadProgress + 1));
			n = table.len();
			if (name.endsWith(".xani")) {
				Animation.load(name);
			} else if (name.endsWith(".xmod")) {
				ImageModule.load(name);
			} else if (name.endsWith(".png")) {
				ResourceManager.getBitmapRef(name);
			} else if (name.endsWith(".luac")) {
				LuaState luaState = gl.getLuaState();
				LuaClosure callback = luaState.loadByteCodeFromResource(name, luaState.getEnvironment());
				luaState.call(callback, null, null, null);
			} else { // 加载Lua函数
				LuaState luaState = gl.getLuaState();
				LuaClosure luaExecutor = (LuaClosure) luaState.getEnvironment().rawget(name);
				luaState.call(luaExecutor, null, null, null);
			}
		} else { // 加载角色
			LuaTable actor = (LuaTable) actors.rawget(loadProgress - n + 1);
			GameCharacter gc;
			// A first field below 6 makes a GameNPC. characters[] is indexed from 0 once the n
			// resources are done.
			if ((int) BaseLib.rawTonumber(actor.rawget(1)).longValue() < 6) { // NPC
				gc = new GameNPC();
			} else { // 玩家
				gc = new GameCharacter();
			}
			if (gc != null) {
				gc.init(actor);
				gl.characters[loadProgress - n] = gc;
			}
		}
		loadProgress++;
		g.setColor(color);
		g.drawRect(progressX, progressY, progressW, progressH);
		// Integer division per step: progressW 600 over 7 steps gives 85 per step, ending at 595.
		g.fillRect(progressX, progressY, (progressW / (n + m)) * loadProgress, progressH);
		if (loadProgress == n + m) {
			close();
		}
	}

	/*
	 * 场景内加载
	 */
	private void drawLoadLevel(ICanvas g) {
		GameMainLogic gl = GameMainLogic.getInstance();
		// Step 0 creates a fresh Scene and step load loads the level. At step 10 the window closes
		// and the scene is added to the main logic.
		if(loadProgress>=10) {
			close();
			gl.add(gl.getScene());
		}
		g.setColor(color);
		g.drawRect(progressX, progressY, progressW, progressH);
		g.fillRect(progressX, progressY, (progressW / 10) * loadProgress, progressH);
		if(loadProgress==0) {
			gl.setScene(new Scene());
		}else if(loadProgress==load){
			gl.getScene().loadLevel(this.level);
		}
		loadProgress ++;
	}
	
	/*
	 * 通用加载
	 */
	private void drawLoadGeneral(ICanvas g) {
		// level is both the step count and the divisor, so it must be positive.
		if(loadProgress>=level) {
			close();
		}
		g.setColor(color);
		g.drawRect(progressX, progressY, progressW, progressH);
		g.fillRect(progressX, progressY, (progressW / level) * loadProgress, progressH);
		loadProgress++;
	}

	@Override
	public void destroy() {
		this.removeAll();
	}

}
