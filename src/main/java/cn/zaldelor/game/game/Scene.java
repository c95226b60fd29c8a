/*
 * Runs one game level as a window: loadLevel executes that level's Lua script, takes its global
 * event handler and starts a shade-in effect. Drawing layers the background, the scene's actors,
 * child windows and the player's status bar. When the shade-in ends, the player's scheduled work
 * for this location runs or the script's story function is called. closing starts a shade-out, and
 * its end loads the next map.
 */
package cn.zaldelor.game.game;

import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.effect.WinEffect;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameView;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.game.window.GameActionResult;
import cn.zaldelor.game.window.GameSystem;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

public class Scene extends AbstractWindow implements IWindow{
	
	private BitmapRef bg;
	/**true前景 false背景*/
	private boolean frontMap;
	private byte level;
	private LuaClosure event = null;
	private LuaState luaState;
	private String luaName;
	/**
	 * Duplicates are refused by addActor; actors are ticked and drawn in insertion order.
	 */
	private Vector actors = new Vector(2,2);
	//场景效果
	private IWindow weChangMap;
	private IWindow weEffect;
	
	private boolean daypassed;
	
	/**
	 * Builds the script name, for example level 3 → "level3.luac", and runs the chunk before
	 * reading its global "event".
	 */
	public void loadLevel(int level){
		GameMainLogic gl = GameMainLogic.getInstance();
		//读取脚本
		this.level = (byte)level;
		StringBuffer sb = new StringBuffer();
		sb.append("level");
		sb.append(level);
		sb.append(".luac");
		luaName = sb.toString();
		luaState = gl.getLuaState();
		LuaClosure lc = luaState.loadByteCodeFromResource(luaName, luaState.getEnvironment());
		luaState.call(lc, null, null, null);
		//注册事件
		event = (LuaClosure)luaState.getEnvironment().rawget("event");
		
		weEffect = new WinEffect(WinEffect.WIN_EFFECT_SHADE_SHOW);
		this.add(weEffect);
	}
	public byte getLevel(){
		return level;
	}
	/**
	 * An empty or null name clears the background and keeps the previous frontMap value.
	 */
	public void setBg(String bgName,boolean front){
		if(bg != null) bg.dispose();
		if(bgName==null || bgName.equals("")){
			bg = null;
		}else{
			bg = ResourceManager.getBitmapRef(bgName);
			frontMap = front;
		}
	}
	public void addActor(GameCharacter actor){
		if(!actors.contains(actor)){
			actors.addElement(actor);			
		}
	}
	public void removeActor(GameCharacter actor){
		actors.removeElement(actor);
	}

	@Override
	public void tick() {
	}
	@Override
	public void draw(ICanvas g) {
		GameView gv = GameMainLogic.getInstance().getGameView();
		if(bg != null){
			g.drawImage(bg.getBitmap(), gv.getCameraX(), gv.getCameraY(), 0);
			if(frontMap){
				super.draw(g);
				return;
			}
		}
		for(int i = 0; i < actors.size(); i++){
			GameCharacter actor = (GameCharacter)actors.elementAt(i);
			if(actor!=null){
				actor.tick();
				actor.draw(g);
			}
		}
		super.draw(g);
		
		
		Player player = GameMainLogic.getInstance().getPlayer();
		player.drawProp(g);
	}
	
	/**
	 * The flag is kept until the shade-close effect finishes, then passed to loadGameMap.
	 */
	public void closing(boolean daypassed){
		this.daypassed = daypassed;
		weChangMap = new WinEffect(WinEffect.WIN_EFFECT_SHADE_CLOSE);
		this.add(weChangMap);
	}
	
	@Override
	public void keyEventHandler(int key, int evt) {
		GameMainLogic gl = GameMainLogic.getInstance();
		if(evt == 2){
			//高16位为x坐标，低16位为y坐标
			int px = (key>>16)&0xffff;
			int py = key&0xffff;
			
			if(px <= 400 && py <= 50){
				Player player = GameMainLogic.getInstance().getPlayer();
				player.showProp();
			}else if(720 <= px && px<=800 && 0<=py&&py<=80){
				gl.getMusic().play(0);
				gl.loadGameMenu(1);
			}else if(630 <= px && px<=710 && 0<=py&&py<=80){
				gl.getMusic().play(0);
				GameSystem gs = new GameSystem(0);
				gs.init();
				gl.add(gs);
			}
		}
	}
	

	/**
	 * Forwards to the script's event function; calls are ignored when the level defined none.
	 */
	public void luaEvent(int evt, Object obj, Object value){
		if(event != null){
			luaState.call(event, new Long(evt), obj, value);
		}
	}
	@Override
	public void event(int evt, Object win, Object value) {
		super.event(evt, win, value);
		if(evt == EVT_WIN) {
			// value must be an Integer. Only WIN_CLOSE acts on the finished effect.
			boolean bUse = ((Integer)value).intValue()==WIN_CLOSE;
			if(bUse){
				GameMainLogic gl = GameMainLogic.getInstance();
				if(win == weChangMap){
					gl.loadGameMap(daypassed,true);
				}else if(win == weEffect){
					Player player = gl.getPlayer();
					player.showProp();
					Work work = player.getTodayWork();
					if(work != null && work.getLocation()==level){
						//工作成功率，太难或属性太低
						int pressure = player.getCharacter().getProp(Constant.PROP_PRESSURE);
						int fatigue = player.getCharacter().getProp(Constant.PROP_FATIGUE);
						// Work only runs when both pressure and fatigue are below 500; otherwise
						// the story runs and a tip is shown.
						if(pressure<500&&fatigue<500){
							//工作
							work.setFinished((byte)(work.getFinished()+1));
							IWindow gameActionResult = new GameActionResult(work.getAniFile(),work.getRewards());
							add(gameActionResult);
						}else{
							//剧情
							LuaClosure story = (LuaClosure)luaState.getEnvironment().rawget("story");
							luaState.call(story, null, null, null);
							IWindow gt = new GameTip(160,160,GameMainLogic.getString(152),null,null,16187136);
							add(gt);
						}
					}else{
						//剧情
						LuaClosure story = (LuaClosure)luaState.getEnvironment().rawget("story");
						luaState.call(story, null, null, null);												
					}
				}
			}
		}				
	}
	
	@Override
	public void destroy(){
		ResourceManager.remove(luaName);
		if(bg != null){
			bg.dispose();
			bg = null;
		}
		event = null;
		removeAll();
	}
	
	
}
