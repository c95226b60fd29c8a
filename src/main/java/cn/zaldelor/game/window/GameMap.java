/*
 * Shows a scrollable world map of selectable points loaded from the Lua function gameMap, lets the
 * player pick a point by keys or taps, and starts the level for the selected point. init must run
 * before any drawing or input: it fills points, the point graphic pObj and the background, then
 * queues a WinEffect. When that effect closes (seen in event), an optional day-passed tip follows,
 * then check, which runs the Lua story and places character heads on points. Each point is one
 * packed long; selected indexes points, and offX/offY hold the map scroll shared by input,
 * reLocate and draw. A cg image, when set, replaces the map view.
 */
package cn.zaldelor.game.window;

import cn.emagsoftware.gamebilling.api.GameInterface;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.effect.WinEffect;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameView;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

public class GameMap extends AbstractWindow implements IWindow
{
	private Vector actors;
	
	private BitmapRef background;
	/**
	 * Indexed by point id; the packed layout is described at addPoint.
	 */
	private long[] points;
	private Animation littleAni;
	/**
	 * Integers holding point index (bits 24-31), head action (bits 16-23) and current frame (bits
	 * 0-15); rebuilt by check.
	 */
	private Vector smallHead;
	private Animation smallHeadAni;
	private int oriX;
	private int oriY;
	/**
	 * Map scroll offset added to every point and to the background; dragging keeps it at or below
	 * zero.
	 */
	private int offX;
	private int offY;
	private int selected = 0;
	/**
	 * Frames left in the pan started by reLocate; draw adds stepX/stepY once per frame while it is
	 * positive.
	 */
	private byte moveFrame;
	private int stepX;
	private int stepY;
	private short selected_id;
	private short selectedFrame;
	private short[] frames;
	private Object pObj;
	private boolean isAnimation;
	
	private static final byte LEFT = 0x00;
	private static final byte TOP = 0x10;
	private static final byte RIGHT = 0x00;
	private static final byte BOTTOM = 0x00;
	private GameText gt;
	/**
	 * True from a press until the pointer moves more than 10 px, so only a near-stationary tap
	 * selects a point on release.
	 */
	private boolean bTouched;
	/**
	 * True between a press on the map area and its release; drags without it, such as ones
	 * starting on the top buttons, are ignored.
	 */
	private boolean justTouched;
	private IWindow weEffect;
	private boolean daypassed;
	private IWindow gameTip;
	private boolean checkStory;
	private BitmapRef cg;
	
	public GameMap(boolean daypassed, boolean checkStory)
	{
		this.setFullScreen(true);
		actors = new Vector(2, 2);
		frames = new short[8];
		smallHeadAni = Animation.load("I_SmallHead.xani");
		smallHead = new Vector(2, 2);
		this.daypassed = daypassed;
		this.checkStory = checkStory;
	}
	
	/**
	 * event compares the closing window with weEffect to start the tip and story sequence, so this
	 * must be the effect that was added.
	 */
	public void addWinEffect(boolean daypassed)
	{	
		this.daypassed = daypassed;
		weEffect = new WinEffect((byte)19);
		this.add(weEffect);
	}
	
	/**
	 * Disposes any previous image before loading the new one; null clears it and brings the map
	 * view back.
	 */
	public void setCg(String file){
		if(cg != null){
			cg.dispose();
		}
		if(file != null){
			cg = ResourceManager.getBitmapRef(file);
		}else{
			cg = null;
		}
	}
	
	public void init()
	{
		GameMainLogic gl = GameMainLogic.getInstance();
		// The Lua function receives this window and must return a table: [1] the point list, [2] a
		// second table for setGameMap, [3] the background file.
		LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget("gameMap");
		LuaTable map = (LuaTable)gl.getLuaState().call(luaExecutor, this, null, null);
		background = ResourceManager.getBitmapRef(BaseLib.rawTostring(map.rawget(3)));
		setGameMap((LuaTable)map.rawget(1), (LuaTable)map.rawget(2));
		gt = new GameText();
		gt.setTxtMode(0, 0, 0x87b0);	
		
		// reLocate reads points[selected] and the background size, so both must be loaded first.
		reLocate();
		this.addWinEffect(daypassed);
	}
	
	public void addActor(GameCharacter actor)
	{
		// Duplicates are ignored, so each actor ticks once per frame in draw.
		if(!actors.contains(actor))
		{
			actors.addElement(actor);
		}
	}
	
	public void removeActor(GameCharacter actor)
	{
		actors.removeElement(actor);
	}

	/**
	 * The extension of point_file picks the graphic: xmod gives a static ImageModule, xani an
	 * Animation. isAnimation must be set before addPoint runs, because addPoint reads it.
	 */
	private void setGameMap(LuaTable ltPoints, LuaTable ltLines) 
	{
		int n = ltPoints.len();
		String file = BaseLib.rawTostring(ltPoints.rawget("point_file"));
		selected_id = (short)BaseLib.rawTonumber(ltPoints.rawget("selected_id")).longValue();
		if(file.endsWith("xmod"))
		{
			pObj = ImageModule.load(file);
		}
		else if(file.endsWith("xani"))
		{
			pObj = Animation.load(file);
			selectedFrame = ((Animation)pObj).setActCurrentFrame(selected_id, 0);
			isAnimation = true;
		}
		points = new long[n];
		// Lua tables are 1-based. Each entry's id, not its position, picks its slot, so ids must
		// lie in 0..n-1.
		for(int i = 1; i <= n; ++i)
		{
			LuaTable point = (LuaTable)ltPoints.rawget(i);
			int id = (int)BaseLib.rawTonumber(point.rawget("id")).longValue();
			int x = (int)BaseLib.rawTonumber(point.rawget("x")).longValue();
			int y = (int)BaseLib.rawTonumber(point.rawget("y")).longValue();
			int aniId = (int)BaseLib.rawTonumber(point.rawget("ani_id")).longValue();
			addPoint(id, x, y, aniId);
		}
	}
	
	// packs x (bits 0-15), y (16-31), animation id (32-47) and frame (48-62) into one long
	private void addPoint(int id, int x, int y, long aniId)
	{
		long frame = 0l;
		if(isAnimation)
		{
			frame = ((Animation)pObj).setActCurrentFrame((int)aniId, 0);
		}
		// Each field is masked to its width, so a value above 0xffff loses its high bits.
		long point = 0x0000ffff & x;
		point |= (long)(y << 16 & 0xffff0000); 
		point |= aniId << 32 & 0x0000ffff00000000l;
		point |= frame << 48 & 0x7fff000000000000l;
		points[id] = point;
	}
	
	public void keyEventHandler(int key, int type) 
	{
		// Pointer events carry x in the high 16 bits of key and y in the low 16; a tap at (120,
		// 300) arrives as 120<<16 | 300.
		if(type == GameKeyboard.KEY_RELEASED){
			return;
		}
		GameMainLogic gl = GameMainLogic.getInstance();
		// pointer pressed
		if(type == GameKeyboard.POINTER_PRESSED)
		{
			oriX = (key >> 16) & 0xFFFF;
			oriY = key & 0xFFFF;
			//show property
			if(oriX <= 400 && oriY <= 50)
			{
				gl.getPlayer().showProp();
				return;
			}
			//back
			if(720 <= oriX && oriX <= 800 && 0 <= oriY && oriY <= 60)
			{
				gl.getMusic().play(0);
				gl.loadGameMenu(1);
				return;
			}
			//system
			if(640 <= oriX && oriX <= 720 && 0 <= oriY && oriY <= 60)
			{
				gl.getMusic().play(0);
				GameSystem gs = new GameSystem(0);
				gs.init();
				gl.add(gs);
				return;
			}	
			bTouched = true;
			justTouched = true;
			return;
		}
		// pointer dragged
		else if(type == GameKeyboard.POINTER_DRAGGED)
		{
			if(!justTouched)
			{
				return;
			}
			// The delta is measured from the last seen position, which is then updated, so the map
			// follows the pointer step by step.
			int dltX = ((key >> 16) & 0xFFFF) - oriX;
			int dltY = (key & 0xFFFF) - oriY;
			if(bTouched && (Math.abs(dltX) > 10 || Math.abs(dltY) > 10))
			{
				bTouched = false;
			}
			offX += dltX;
			offX = offX > 0 ? 0 : offX;
			offY += dltY;
			offY = offY > 0 ? 0 : offY;
			oriX = (key >> 16) & 0xFFFF;
			oriY = key & 0xFFFF;
			// Clamps scrolling so the background's right and bottom edges never come inside the
			// 800x480 screen; a 1200 px wide background lets offX range from -400 to 0.
			if(background != null)
			{
				if(800 > offX + background.getBitmap().getWidth())
				{
					offX = 800 - background.getBitmap().getWidth();
				}
				if(480 > offY + background.getBitmap().getHeight())
				{
					offY = 480 - background.getBitmap().getHeight();
				}
			}
			return;
		}
		// pointer released
		else if(type == GameKeyboard.POINTER_RELEASED)
		{
			// A drag of more than 10 px cleared bTouched, so releasing after a scroll selects
			// nothing.
			justTouched = false;
			if(!bTouched)
			{
				return;
			}
			int px = (key >> 16) & 0xFFFF;
			int py = key & 0xFFFF;
			// a pointer is no key, unless it confirms below
			key = -1;
			for(int i = 0; i < points.length; ++i)
			{
				int x = (int)(points[i] & 0xffffl) + offX;
				int y = (int)(points[i] >> 16 & 0xffffl) + offY;
				// The hit box reaches 80 px each way around the point in screen space; the first
				// matching point in index order wins.
				if(Math.abs(px - x) <= 80 && Math.abs(py - y) <= 80)
				{
					gl.getMusic().play(0);
					// tapping the already selected point confirms it
					if(selected == i)
					{
						// 53 falls into the confirm case of the switch below; a first tap only
						// changes the selection.
						key = 53;
						break;
					}
					selected = i;
					break;
				}
			}
		}
		// Pointer releases arrive here as -1 (nothing) or 53 (confirm); key presses keep their own
		// code, so keys and taps share these cases.
		switch (key)
		{
			case GameKeyboard.KEY_FIRE:
			case 53:
					if("CT".equals("CM"))
					{
						Player player = gl.getPlayer();
						// 86400000 ms is one day, so this compares whole days elapsed since the
						// start time.
						if(player.isDay30Limited() && (gl.getGameTimeInMillis() - gl.getStartTimeMillis())/86400000L > 30)
						{
							boolean activate = GameInterface.getActivateFlag("002");
							if(!activate)
							{
								GameInterface.doBilling(true, false, "002", new GameInterface.BillingCallback() 
								{
									public void onUserOperCancel(){}
									
								public void onBillingSuccess() 
								{
									GameMainLogic gl = GameMainLogic.getInstance();
									player.setDay30Limited(false);
									gl.loadGameLevel(selected);
									gl.saveGame();
								}

									public void onBillingFail()
									{
									}
								});
							}
							else
							{
								gl.loadGameLevel(selected);
							}
						}
						else
						{
							gl.loadGameLevel(selected);
						}
					}
					else if("CT".equals("CT"))
					{
						if(gl.getPlayer().isDay30Limited() && (gl.getGameTimeInMillis() - gl.getStartTimeMillis())/86400000L > 107)
						{
							LuaState luaState = gl.getLuaState();
							// If the Lua pay function exists and returns a table, the view's pay
							// flow takes over and no level is loaded here; otherwise the level
							// loads at once.
							LuaClosure callback = (LuaClosure)luaState.getEnvironment().rawget("pay");
							if(callback != null)
							{
								Object ret = luaState.call(callback, new Long(0l), null, null);
								if(ret != null)
								{
									LuaTable lt = (LuaTable)ret;
									gl.getGameView().pay(lt, 0);
								}
								else
								{
									gl.loadGameLevel(selected);
								}
							}
							else
							{
								gl.loadGameLevel(selected);
							}
						}
						else
						{
							gl.loadGameLevel(selected);
						}
					}
					else
					{
						gl.loadGameLevel(selected);
					}
				break;
			// Each direction key moves the selection to the nearest point that way, then pans the
			// map if that point is near the edge.
			case GameKeyboard.KEY_RIGHT:
			case 56:
				choseMap(Constant.RIGHT);
				reLocate();
				break;
				
			case GameKeyboard.KEY_UP:
			case 50:
				choseMap(Constant.UP);
				reLocate();
				break;
				
			case GameKeyboard.KEY_LEFT:
			case 52:
				choseMap(Constant.LEFT);
				reLocate();
				break;
				
			case GameKeyboard.KEY_DOWN:
			case 54:
				choseMap(Constant.DOWN);
				reLocate();
				break;
				
			default:;
		}
	}
	
	/**
	 * Among the other points, picks the closest by squared distance inside a 90-degree cone facing
	 * dir, where the offset along dir must be at least the cross offset. If none qualify, selected
	 * stays. From (100,100) going RIGHT, (200,150) qualifies with distance² 12500, while (150,300)
	 * does not, since |dy| > |dx|.
	 */
	private void choseMap(byte dir)
	{
		int r = 0;
		int id = selected;
		int x = (int)(points[selected] & 0xffffl);
		int y = (int)(points[selected] >> 16 & 0xffffl);
		switch (dir)
		{
			case Constant.RIGHT:
				for(int i = 0; i < points.length; ++i)
				{
					if(i != selected)
					{
						int dx = (int)((points[i] & 0xffffl) - x);
						int dy = (int)((points[i] >> 16 & 0xffffl) - y);
						if(dx >= 0 && Math.abs(dx) >= Math.abs(dy))
						{
							int tmp = dx * dx + dy * dy;
							// r == 0 marks that no candidate has been taken yet.
							if(r == 0 || r > tmp)
							{
								r = tmp;
								id = i;
							}
						}
					}
				}
				break;
				
			case Constant.UP:
				for(int i = 0; i < points.length; ++i)
				{
					if(i != selected)
					{
						int dx = (int)((points[i] & 0xffffl) - x);
						int dy = (int)((points[i] >> 16 & 0xffffl) - y);
						if(dy <= 0 && Math.abs(dy) >= Math.abs(dx))
						{
							int tmp = dx * dx + dy * dy;
							if(r == 0 || r > tmp)
							{
								r = tmp;
								id = i;
							}
						}
					}
				}
				break;
				
			case Constant.LEFT:
				for(int i = 0; i < points.length; ++i)
				{
					if(i != selected)
					{
						int dx = (int)((points[i] & 0xffffl) - x);
						int dy = (int)((points[i] >> 16 & 0xffffl) - y);
						if(dx <= 0 && Math.abs(dx) >= Math.abs(dy))
						{
							int tmp = dx * dx + dy * dy;
							if(r == 0 || r > tmp)
							{
								r = tmp;
								id = i;
							}
						}
					}
				}
				break;
				
			case Constant.DOWN:
				for(int i = 0; i < points.length; ++i)
				{
					if(i != selected)
					{
						int dx = (int)((points[i] & 0xffffl) - x);
						int dy = (int)((points[i] >> 16 & 0xffffl) - y);
						if(dy >= 0 && Math.abs(dy) >= Math.abs(dx))
						{
							int tmp = dx * dx + dy * dy;
							if(r == 0 || r > tmp)
							{
								r = tmp;
								id = i;
							}
						}
					}
				}
				break;
				
			default:;
		}
		selected = id;
	}
	
	/**
	 * Does nothing while the selected point sits inside the box (32..752, 48..432) on screen.
	 * Otherwise the target offset centres it on (400, 240), capped at 0 horizontally and 16
	 * vertically, and pulled back so the background still covers the screen. For x = 1000 on a
	 * 1200 px map, tempX = -600 is raised to -400; from offX 0 the step is -80.
	 */
	private void reLocate()
	{
		int x = (int)(points[selected] & 0xffffl);
		int y = (int)(points[selected] >> 16 & 0xffffl);
		if(offX + x > 32 && offX + x < 752 && offY + y > 48 && offY + y < 432)
		{
			return;
		}
		int tempX = 400 - x;
		if(tempX > 0)
		{
			tempX = 0;
		}
		int tempY = 240 - y;
		if(tempY > 16)
		{
			tempY = 16;
		}
		if(background != null)
		{
			if(800 > background.getBitmap().getWidth() + tempX)
			{
				tempX = 800 - background.getBitmap().getWidth();
			}
			if(480 > background.getBitmap().getHeight() + tempY)
			{
				tempY = 480 - background.getBitmap().getHeight();
			}
		}
		

		moveFrame = 5;
		// Integer division drops the remainder, so the pan can stop up to four pixels short of the
		// target.
		stepX = (tempX - offX)/moveFrame;
		stepY = (tempY - offY)/moveFrame;
	}

	public void draw(ICanvas g) 
	{
	
		GameView gv = GameMainLogic.getInstance().getGameView();
		// While a cg is shown, the pan is frozen and the map, child windows and properties are not
		// drawn; actors are ticked and drawn on top in both cases.
		if(cg == null){
			if(moveFrame > 0)
			{
				offX += stepX;
				offY += stepY;
				moveFrame--;
			}
			if(background != null)
			{
				// anchor: top | left
				g.drawImage(background.getBitmap(), offX + gv.getCameraX(), offY + gv.getCameraY(), 20);
			}
			this.drawPoint(g);
			super.draw(g);
			//draw property
			Player player = GameMainLogic.getInstance().getPlayer();
			player.drawProp(g);
		}else{
			g.drawImage(cg.getBitmap(), gv.getCameraX(), gv.getCameraY(), 20);
		}
		
		for (int i = 0; i < actors.size(); i++)
		{
			GameCharacter actor = (GameCharacter)actors.elementAt(i);
			if (actor != null)
			{
				actor.tick();
				actor.draw(g);
			}
		}
	}
	
	/**
	 * Each call advances every point's animation one step and writes the new frame back into bits
	 * 48-62; the 0x8000ffffffffffff mask keeps the other fields. Heads are drawn 30 px left of
	 * their point. The selected marker is drawn after all points, so it lies on top.
	 */
	private void drawPoint(ICanvas g)
	{
		GameMainLogic gl = GameMainLogic.getInstance();
		GameView gv = gl.getGameView();
		int selectX = 0;
		int selectY = 0;
		for(int i = 0; i < points.length; ++i)
		{
			int x = (int) (points[i] & 0xffffL) + offX + gv.getCameraX();
			int y = (int)(points[i] >> 16 & 0xffffl) + offY + gv.getCameraY();
			long id = (int)(points[i] >> 32&0xffff);
			long frame = (int)(points[i] >> 48&0x7fff);
			if(isAnimation)
			{
				frame = ((Animation)pObj).nextFrame((int)id, (int)frame);
				((Animation)pObj).draw(g, x, y, (int)id, (int)frame, 0, false);
				points[i] &= 0x8000ffffffffffffl;
				points[i] |= frame << 48 & 0x7fff000000000000l;
			}
			else
			{
				// anchor: vcenter | hcenter
				((ImageModule)pObj).draw(g, x, y, (int)id, 3);
			}
			if(i == selected)
			{
				selectX = x;
				selectY = y;
			}
			for(int j = 0; j < smallHead.size(); ++j)
			{
				// Heads are matched on the point index in bits 24-31; only the frame in the low 16
				// bits is rewritten.
				int data = ((Integer)smallHead.elementAt(j)).intValue();
				if((data >> 24 & 0xff) == i)
				{
					int tmpAct = data >> 16 & 0xff;
					int tmpFrame = data & 0xffff;
					tmpFrame = smallHeadAni.nextFrame(tmpAct, tmpFrame);
					smallHeadAni.draw(g, x - 30, y, tmpAct, tmpFrame, 0, false);
					data &= 0xffff0000;
					data |= (tmpFrame & 0xffff);
					smallHead.setElementAt(new Integer(data), j);
				}
			}
		}
		if(isAnimation)
		{
			selectedFrame = ((Animation)pObj).nextFrame(selected_id, selectedFrame);
			((Animation)pObj).draw(g, selectX, selectY, selected_id, selectedFrame, 0, false);
		}
		else
		{
			((ImageModule)pObj).draw(g, selectX, selectY, selected_id, 3);
		}
	}
	
	/**
	 * Closing the win effect shows the properties, then either waits for the day-passed tip to
	 * close or goes straight to check. gameTip stays null unless daypassed, in which case check
	 * runs at once.
	 */
	public void event(int type, Object obj, Object param)
	{
		super.event(type, obj, param);
		GameMainLogic gl = GameMainLogic.getInstance();
		if(type == EVT_WIN && ((Integer)param).intValue() == WIN_CLOSE)
		{
			if(obj == weEffect)
			{
				gl.getPlayer().showProp();
				if(daypassed)
				{
					gameTip = gl.dayPassed();
				}
				if(gameTip != null)
				{
					this.add(gameTip);
				}
				else
				{
					this.check();
				}
			}
			else if(obj == gameTip)
			{
				this.check();
			}
		}
	}
	
	/**
	 * Runs only when checkStory is set. It calls the Lua gStory function, rebuilds smallHead from
	 * living non-player characters whose location isn't -1 (each frame starting at 0), then
	 * selects and pans to today's work location if there is one.
	 */
	private void check()
	{
		if(checkStory)
		{
			GameMainLogic gl = GameMainLogic.getInstance();
			LuaState luaState = gl.getLuaState();
			LuaClosure story = (LuaClosure)luaState.getEnvironment().rawget("gStory");
			luaState.call(story, null, null, null);
			Player player = gl.getPlayer();
			smallHead.removeAllElements();
			for(int i = 0; i < gl.characters.length; ++i)
			{
				if(!gl.characters[i].isPlayer() && !gl.characters[i].isDead() && gl.characters[i].getLocation() != -1)
				{
					// Location fills the top byte and the id the next one; masking drops anything
					// above 0xff.
					int data = gl.characters[i].getLocation() << 24 & 0xff000000;
					data |= gl.characters[i].getId() << 16 & 0x00ff0000;
					smallHead.addElement(new Integer(data));
				}
			}
			Work work = player.getTodayWork();
			if(work != null)
			{
				selected = work.getLocation();
				reLocate();
			}
		}
	}

	/**
	 * pObj is disposed as the type chosen in setGameMap. Afterwards points is null, so the map
	 * must not be drawn or given input again.
	 */
	public void destroy() 
	{
		if(pObj != null)
		{
			if(isAnimation)
			{
				((Animation)pObj).dispose();
			}
			else
			{
				((ImageModule)pObj).dispose();
			}
			pObj = null;
		}
		if(cg != null){
			cg.dispose();
			cg = null;
		}
		if(background != null)
		{
			background.dispose();
			background = null;
		}
		if(smallHeadAni != null)
		{
			smallHeadAni.dispose();
		}
		smallHead.removeAllElements();
		points = null;
		this.removeAll();
	}	
}
