/*
 * Runs a scrolling list menu window with two ways of building it. Types 0 and 1 (main and in-game
 * menu) get their layout, bar graphics and items from a Lua function in init, while types 2 to 6
 * build their labels at construction from byte codes mapped to game strings. Key and touch input
 * move menuSelected and the scroll offset drawIndex together. Confirming either runs a menu action
 * directly or reports the row's operate code to the parent through EVT_RETURN_VALUE and closes.
 * Child windows (a tip or actor selection) answer through event, which can start a new game,
 * return to the main menu or open the player form checked by formCallback.
 */
package cn.zaldelor.game.window;

import android.app.Activity;
import android.widget.TextView;

import cn.emagsoftware.gamebilling.api.GameInterface;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.knightaspiration.FormActivity;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameView;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

public class GameMenu extends AbstractWindow implements IWindow
{

	/**
	 * Navigation keeps this index within drawIndex to drawIndex + menuNum - 1, so the highlighted
	 * row is always one of the drawn rows; as a byte it limits a menu to 127 items.
	 */
	private byte menuSelected;		//selected item index
	private byte drawIndex;			//draw begin item index
	/**menu items' x*/
	private int x;
	/**menu items' y*/
	private int y;
	/**menu items' height*/
	private int height;
	/**menu width*/
	private int width;
	/**max number of menu items drawn at a time*/
	private byte menuNum;           
	/**menu choosed bar's type.0:raw object 1:image module 2:animation*/
	private int barType;            
	/**high 32 bits: choosed item color, low 32 bits: normal item color*/
	private long menuItemColor;
	/**bar object, image module or animation depending on barType*/
	private Object bar;             
	/**back animation, actions defined in this file*/
	private Animation backAni; 
	/**item string align*/
	private byte align;
	/**menu type. 0:main menu 1:in-game menu*/
	private int type;
	/**corner pic's action*/
	private int[] cornor_act = new int[]{23,24,25,26};
	/**line pic's action*/
	private int[] line_act = new int[]{27,28,29,30};
	/**
	 * Both frame counters advance once per drawBack call and are shared by all pieces of their
	 * kind.
	 */
	private int cornor_frame;  //corner left-up action's frame
	private int line_frame;    //line up action's frame
	/**
	 * Holds the String labels; its size bounds menuSelected, and it stays null until addMenu or
	 * addItem fills it.
	 */
	private Vector items;       //menu strings
	/**
	store all animation action for bar, high 16 bits is action index, low 16 bits is frame
	*/
	private Vector itemBar;    
	/**
	 * Packed like itemBar but used for the highlighted row; for barType 1 both vectors hold plain
	 * image module ids.
	 */
	private Vector itemSelected;
	/**
	operate value of each menu item, sent with the action event
	*/
	private byte[] operate;    
	/**
	set on touch down, cleared on touch up
	*/
	private boolean bTouchDown;     
	/**
	 * Both child references are kept so event can tell which window sent a return value.
	 */
	private IWindow gameActionSelect;
	private IWindow gameTip;
	/**
	 * Types 0 and 1 only create the bar vectors here and leave layout and items to init; types 3
	 * to 6 build a fixed list whose last code is 0; any other type sets nothing, so items stays
	 * null.
	 */
	public GameMenu(int type)
	{
		this.type = type;
		switch(type)
		{
		case 0:
		case 1:
			this.setFullScreen(true);
			itemSelected = new Vector(2, 2);
			itemBar = new Vector(2, 2);
			width = 0;
			break;
		case 3:
			barType = 0;
			menuItemColor = 72008116022193876L;
			align = 1;
			operate = new byte[]{8, 9, 0};
			addMenu(operate);
			x = 400;
			y = GameText.TXT_H * 3;
			height = GameText.TXT_H * 3 / 2;
			// Rows that fit between y and the bottom margin of a 480 high screen: with TXT_H 20, y
			// is 60 and height 30, so menuNum is (480 - 60 - 20) / 30 = 13.
			menuNum = (byte)((480 - y -GameText.TXT_H)/height);
			backAni = Animation.load("I_System.xani");
			break;
		case 4:
			barType = 0;
			menuItemColor = 72008116022193876L;
			align = 1;
			operate = new byte[]{7, 9, 0};
			addMenu(operate);
			x = 400;
			y = GameText.TXT_H * 3;
			height = GameText.TXT_H * 3 / 2;
			menuNum = (byte)((480 - y -GameText.TXT_H)/height);
			backAni = Animation.load("I_System.xani");
			break;
		case 5:
			barType = 0;
			menuItemColor = 72008116022193876L;
			align = 1;
			operate = new byte[]{11, 12, 13, 0};
			addMenu(operate);
			x = 400;
			y = GameText.TXT_H * 3;
			height = GameText.TXT_H * 3 / 2;
			menuNum = (byte)((480 - y -GameText.TXT_H)/height);
			backAni = Animation.load("I_System.xani");
			break;
		case 6:
			barType = 0;
			menuItemColor = 72008116022193876L;
			align = 1;
			operate = new byte[]{9, 10, 0};
			addMenu(operate);
			x = 400;
			y = GameText.TXT_H * 3;
			height = GameText.TXT_H * 3 / 2;
			menuNum = (byte)((480 - y -GameText.TXT_H)/height);
			backAni = Animation.load("I_System.xani");
			break;
		}
	}
	/**
	 * Builds the type 2 item action menu, where an equipped item gets a short list and otherwise
	 * itemType picks the list. itemBar and itemSelected stay null here, so barType must remain 0.
	 */
	public GameMenu(int itemType, boolean equiped)
	{
		type = 2;
		barType = 0;
		menuItemColor = 72008116022193876L;
		align = 1;
		if(equiped)
		{
			operate = new byte[]{2, 9, 0};
			height = GameText.TXT_H * 3 / 2 + 0;
		}
		else
		{
			switch(itemType)
			{
			case 1:
				operate = new byte[]{1, 4, 5, 6, 9, 0};
				height = GameText.TXT_H * 3 / 2;
				break;
			case 0:
			case 4:
			case 5:
				operate = new byte[]{3, 4, 5, 6, 9, 0};
				height = GameText.TXT_H * 3 / 2;
				break;
			default:
				operate = new byte[]{4, 5, 6, 9, 0};
				height = GameText.TXT_H * 3 / 2;
				break;
			}
		}
		addMenu(operate);
		x = 400;
		y = GameText.TXT_H + 20;
		// With TXT_H 20 this gives y 40, height 30 and (480 - 40 - 20) / 30 = 14 rows.
		menuNum = (byte)((480 - y - GameText.TXT_H)/height);
		backAni = Animation.load("I_System.xani");
	}
	/**
	 * Each code selects the game string at code + 90, so code 9 shows string 99. width becomes the
	 * widest SMALL_FONT label plus a 50 pixel margin; a null array leaves items null.
	 */
	private void addMenu(byte[] menus)
	{
		if(menus != null)
		{
			items = new Vector(2, 2);
			for(int i = 0; i < menus.length; i++)
			{
				int w = GameText.SMALL_FONT.stringWidth(GameMainLogic.getString(menus[i] + 90));
				if(w > width){
					width = w;
				}
				items.addElement(GameMainLogic.getString(menus[i] + 90));
			}
			width += 50;
		}
	}
	/**
	 * Draws the frame centred on an 800 wide screen: a filled rectangle, 8 pixel border tiles
	 * along each edge, then the four corners last so they cover the tile ends. Only as many rows
	 * as there are items are framed, capped at menuNum.
	 */
	private void drawBack(ICanvas g)
	{
		g.setColor(0x1A3985);
		int num = menuNum > items.size() ? items.size() : menuNum;
		// The extra 16 pixels put 8 pixels of padding above the first row and below the last.
		g.fillRect((800 - width)>>1, y - 8, width, height * num + 16);
		cornor_frame = backAni.nextFrame(cornor_act[0], cornor_frame);
		line_frame = backAni.nextFrame(line_act[0], line_frame);
		// The tile count rounds down: a width of 150 gives 18 tiles covering 144 pixels, so the
		// extra tile drawn at drawX1 closes the gap on the right.
		int count = width >> 3;
		int drawX = (800 - width) >> 1;
		for(int i = 0; i < count; i++){
			backAni.draw(g, drawX + (i << 3), y - 8, line_act[0], line_frame, 0, false);
			backAni.draw(g, drawX + (i << 3), height * num + y + 8, line_act[1], line_frame, 0, false);
		}
		
		int drawX1 = ((800 + width) >> 1) - 8;
		backAni.draw(g, drawX1, y - 8, line_act[0], line_frame, 0, false);
		backAni.draw(g, drawX1, height * num + y + 8, line_act[1], line_frame, 0, false);
		
		// Same rounding for the sides; the extra pair drawn at height * num + y covers any
		// remainder at the bottom.
		int h = height * num + 16;
		count = h >> 3;
		for(int i = 0; i < count; i++){
			backAni.draw(g, (800 - width)>>1, y - 8 + (i << 3), line_act[2], line_frame, 0, false);
			backAni.draw(g, (width + 800)>>1, y - 8 + (i << 3), line_act[3], line_frame, 0, false);
		}
		
		backAni.draw(g, (800 - width)>>1, height * num + y, line_act[2], line_frame, 0, false);
		backAni.draw(g, (width + 800)>>1, height * num + y, line_act[3], line_frame, 0, false);
		
		backAni.draw(g, (800 - width)>>1, y - 8, cornor_act[0], cornor_frame, 0, false);
		backAni.draw(g, (width + 800)>>1, y - 8, cornor_act[1], cornor_frame, 0, false);
		backAni.draw(g, (800 - width)>>1, height * num + y + 8, cornor_act[2], cornor_frame, 0, false);
		backAni.draw(g, (width + 800)>>1, height * num + y + 8, cornor_act[3], cornor_frame, 0, false);
	}
	/**
	 * barType 0 draws nothing. barType 1 draws the stored image module id. barType 2 unpacks
	 * action and frame, advances and draws that frame, and writes the new frame back so each row
	 * animates on its own.
	 */
	private void drawMenuBar(ICanvas g, int x,int y, int index)
	{
		boolean bSelected = (menuSelected == index);
		if(barType == 1)
		{
			int id;
			if(bSelected)
			{
				id = ((Integer)itemSelected.elementAt(index)).intValue();
			}
			else
			{
				id = ((Integer)itemBar.elementAt(index)).intValue();
			}
			((ImageModule)bar).draw(g, x, y, id, 20);
		}
		else if(barType == 2)
		{
			Animation ani = (Animation)bar;
			int temp;
			if(bSelected)
			{
				temp = ((Integer)itemSelected.elementAt(index)).intValue();
				// The short cast sign extends the low 16 bits, and action comes from the high
				// half: 0x00050003 gives action 5, frame 3.
				int frame = (short)(temp & 0x0ffff);
				int action = (temp >> 16) & 0x0ffff;
				frame = ani.nextFrame(action, frame);
				ani.draw(g, x, y, action, frame, 0, false);
				// Keeps the action bits and replaces only the frame bits before storing.
				temp = (temp & 0xffff0000) | (frame & 0x0ffff);
				itemSelected.setElementAt(new Integer(temp), index);
			}
			else
			{
				temp = ((Integer)itemBar.elementAt(index)).intValue();
				int frame = (short)(temp & 0x0ffff);
				int action = (temp >> 16) & 0x0ffff;
				frame = ani.nextFrame(action, frame);
				ani.draw(g, x, y, action, frame, 0, false);
				temp = (temp & 0xffff0000) | (frame & 0x0ffff);
				itemBar.setElementAt(new Integer(temp), index);
			}
		}
	}
	/**
	 * Calls the Lua global gameMenu with this window and the type as a Long. The returned table
	 * gives the layout fields, and its array part 1..n gives items with name, barid and selected.
	 * addItem needs itemBar and itemSelected, which only the type 0 and 1 constructor creates, and
	 * width here is the widest label with no margin.
	 */
	public void init()
	{
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget("gameMenu");
		LuaTable menu = (LuaTable)gl.getLuaState().call(luaExecutor, this, new Long(type), null);
		x = (int)BaseLib.rawTonumber(menu.rawget("x")).longValue();
		y = (int)BaseLib.rawTonumber(menu.rawget("y")).longValue();
		height = (int)BaseLib.rawTonumber(menu.rawget("height")).longValue();
		int bartype = (int)BaseLib.rawTonumber(menu.rawget("bartype")).longValue();
		Object menuBar = menu.rawget("bar");
		long itemcolor = BaseLib.rawTonumber(menu.rawget("ItemColor"));
		// ItemChoseColor goes into the high 32 bits and ItemColor into the low half: 0xFFFFFF and
		// 0x808080 give 0x00FFFFFF00808080.
		setBar(bartype, menuBar, (BaseLib.rawTonumber(menu.rawget("ItemChoseColor"))<< 32 & 0xffffffff00000000L) | itemcolor);
		align = (byte)BaseLib.rawTonumber(menu.rawget("align")).longValue();
		int n = menu.len();
		for(int i = 1; i <= n; i++){
			LuaTable item = (LuaTable)menu.rawget(i);
			String itemname = BaseLib.rawTostring(item.rawget("name"));
			int barid = (int)BaseLib.rawTonumber(item.rawget("barid")).longValue();
			int selected = (int)BaseLib.rawTonumber(item.rawget("selected")).longValue();
			int w = GameText.getStringWidth(itemname);
			if(width < w){
				width = w;
			}
			// setBar has already run, so addItem sees the final barType when packing bar ids.
			addItem(itemname, barid, selected);
		}
		// height must be positive here; with y 100 and height 40 the menu shows (480 - 100 - 2) /
		// 40 = 9 rows.
		menuNum = (byte)((480 - y - 2)/height);
	}
	/**
	 * Types 1 and 2 load the bar by path, so bar must then be a String; type 0 keeps the raw
	 * object, and other types leave the old bar in place.
	 */
	private void setBar(int type,Object bar, long menuItemColor)
	{
		this.barType = type;
		this.menuItemColor = menuItemColor;
		if(type == 0)
		{
			this.bar = bar;
		}
		else if(type == 1)
		{
			this.bar = ImageModule.load((String)bar);
		}
		else if(type == 2)
		{
			this.bar = Animation.load((String)bar);
		}
	}
	/**
	 * For barType 2 the action index goes into the high 16 bits and the frame returned by
	 * setActCurrentFrame(action, 0) into the low bits, so action 3 at frame 0 is stored as
	 * 0x00030000; other bar types store the id unchanged.
	 */
	private void addItem(String str,int bar,int selected)
	{
		if(items == null)
		{
			items = new Vector(2, 2);
		}
		items.addElement(str);
		int tmp = bar;
		if(barType == 2)
		{
			short frame = ((Animation)this.bar).setActCurrentFrame(bar, 0);
			tmp = (tmp << 16) & 0xffff0000;
			tmp |= frame;
		}
		itemBar.addElement(new Integer(tmp));
		tmp = selected;
		if(barType == 2)
		{
			short frame = ((Animation)this.bar).setActCurrentFrame(selected, 0);
			tmp = (tmp << 16) & 0xffff0000;
			tmp |= frame;
		}
		itemSelected.addElement(new Integer(tmp));
	}
	/**
	 * Key releases are ignored. Pointer events count only after a pointer press has set
	 * bTouchDown, while key presses always count. A pointer event over a row only moves the
	 * highlight, except a release, which plays sound 0 and turns into key 53 to confirm that row.
	 */
	public void keyEventHandler(int key, int evt)
	{
		if(evt == GameKeyboard.KEY_RELEASED)
		{
			return;
		}
		GameMainLogic gl = GameMainLogic.getInstance();
		if(evt == GameKeyboard.POINTER_PRESSED)
		{
			bTouchDown = true;
		}
		if(bTouchDown || evt == GameKeyboard.KEY_PRESSED)
		{
			if(evt == GameKeyboard.POINTER_RELEASED)
			{
				bTouchDown = false;
			}
			// touch position: high 16 bits x, low 16 bits y
			int px = (key >> 16) & 0x0ffff;
			int py = key & 0x0ffff;
			if(evt != GameKeyboard.KEY_PRESSED)
			{
				// a pointer is no key, unless a release on a row confirms below
				key = -1;
				// Before any width is measured, the hit area falls back to 266 pixels centred on
				// x.
				int w = width > 0 ? width : 266;
				if(x - w / 2 <= px && px <= x + w / 2)
				{
					int index;
					if(type==0) {
						// Row under the touch point. Type 0 rows start 12 pixels above y; other
						// types centre the text in the row. With height 30 and TXT_H 20, tmp is 5,
						// so a touch at y + 40 gives row 1. Rows count from drawIndex, the first
						// drawn; above the first row there is none.
						index = py < y-12 ? -1 : (py-(y-12))/this.height + drawIndex;
					} else {
						int tmp = (height-GameText.TXT_H)>>1;
						index = py < y-tmp ? -1 : (py-(y-tmp))/this.height + drawIndex;
					}
						
					// A touch below the last item gives an index past the end and changes nothing.
					if(index >= 0 && index < items.size())
					{
						menuSelected = (byte)index;
						if(evt == GameKeyboard.POINTER_RELEASED)
						{
							gl.getMusic().play(0);
							key = 53;
						}
					}
				}
				
			}
			// Keys 50 and 52 act as up and 54 and 56 as down. Every move calls resumeMenuBar, so
			// the newly highlighted bar animation starts from its first frame.
			switch(key)
			{
			case GameKeyboard.KEY_LEFT:
			case GameKeyboard.KEY_UP:
			case 50:
			case 52:
				menuSelected--;
				if(menuSelected < 0)
				{
					menuSelected = (byte)(items.size()-1);
					// Wrapping up scrolls so the last item is the bottom drawn row: 10 items with
					// menuNum 4 give menuSelected 9 and drawIndex 6.
					drawIndex = (byte)(menuSelected - menuNum + 1);
					if(drawIndex < 0)
						drawIndex = 0;
				}
				if(menuSelected < drawIndex)
					drawIndex--;
				resumeMenuBar(menuSelected);
				break;
			case GameKeyboard.KEY_RIGHT:
			case GameKeyboard.KEY_DOWN:
			case 54:
			case 56:
				menuSelected++;
				if(menuSelected >= items.size())
				{
					menuSelected = 0;
					drawIndex = 0;
				}
				// Moving down past the last drawn row scrolls by one; wrapping to 0 has already
				// reset drawIndex.
				if(menuSelected >= drawIndex + menuNum)
					drawIndex++;
				resumeMenuBar(menuSelected);
				break;
			case GameKeyboard.KEY_SOFT_LEFT:
			case GameKeyboard.KEY_FIRE:
			case 53:
				if(type == 0)
				{
					if("CT".equals("G+")||"CT".equals("CT") || "CT".equals("CM")){
						switch(menuSelected)
						{
							case 0:
								// When checkLoadGame is true, a GameTip opens first and its answer
								// reaches event; otherwise actor selection opens at once.
								if(gl.checkLoadGame()){
									gameTip = new GameTip(96, 160, GameMainLogic.getString(8), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4CD3F5);
									this.add(gameTip);
								}
								else{
									gameActionSelect = new GameActorSelect();
									this.add(gameActionSelect);
								}	
								break;
							case 1:
								loadGame();
								break;
							case 2:
								if("CT".equals("G+")){
										gl.getGameView().getGameActivity().platformRequest("http://moregames.example/");
								}
								else if("CT".equals("CT")){
									gl.getGameView().getGameActivity().platformRequest("http://127.0.0.1");
								}
								else if("CT".equals("CM")){
									GameInterface.viewMoreGames(gl.getGameView().getGameActivity());
								}
								break;
							case 3:
								gl.loadGameSound(1);
								break;
							case 4:
								gl.loadGameHelpAbout(0);
								break;
							case 5:
								gl.loadGameHelpAbout(1);
								break;
							case 6:
								if("CT".equals("CM")){									
									GameInterface.exit(new GameInterface.GameExitCallback() {
										@Override
										public void onConfirmExit() {
											GameMainLogic gl = GameMainLogic.getInstance();
											gl.getGameView().getGameActivity().finish();
											gl.getCmActivity().finish();
											GameMainLogic.getInstance().exitGame();
										}
										@Override
										public void onCancelExit() {
											
										}
									});
								}
								else{
									gl.loadGameExit(0);
								}
								break;
							}
					}
					else{
						switch(menuSelected)
						{
							case 0:  //开始新游戏
								if(gl.checkLoadGame())
								{
									gameTip = new GameTip(96, 160, GameMainLogic.getString(8), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4CD3F5);
									this.add(gameTip);
								}
								else
								{
									gameActionSelect = new GameActorSelect();
									this.add(gameActionSelect);
								}
								break;
							case 1://加载游戏
								loadGame();
								break;
							case 2: //设置
								gl.loadGameSound(1);
								break;
							case 3:  //帮助 
								gl.loadGameHelpAbout(0);
								break;
							case 4: //关于
								
								gl.loadGameHelpAbout(1);
								break;
							case 5://退出游戏
								gl.loadGameExit(0);
								break;
						}
					}
				}
				else if(type == 1) //in-game menu
				{
					if("CT".equals("CT") || "CT".equals("CM")){
						switch(menuSelected)
						{
						case 0:
							if("CT".equals("CT")){
								LuaState luaState = gl.getLuaState();
								// Calls the Lua global pay with 1 and hands any non-null table it
								// returns to GameView.pay; with no such global nothing happens.
								LuaClosure callback = (LuaClosure)luaState.getEnvironment().rawget("pay");
								if(callback != null){
									Object ret = luaState.call(callback, new Long(1), null, null);
									if(ret != null){
										LuaTable lt = (LuaTable)ret;
										gl.getGameView().pay(lt, 1);
									}
								}
							}
							else if("CT".equals("CM")){
								GameInterface.doBilling(true, true, "003",
										new GameInterface.BillingCallback() {
											@Override
											public void onUserOperCancel() {//取消付费将不能获得道具，故无处理方法
												
											}
											@Override
											public void onBillingSuccess() {//成功获得道具
												GameMainLogic gl = GameMainLogic.getInstance();
												Player player = gl.getPlayer();
												// A successful billing adds 200 goldnote to the
												// player and saves at once, so the gain survives a
												// restart.
												player.setGoldnote(player.getGoldnote() + 200);
												gl.saveGame();
											}
											@Override
											public void onBillingFail() {//付费失败将不能获得道具，故无处理方法
												
											}
								});
							}
							break;
						case 1: //关便游戏
							close();
							break;
						case 2: //设置
							gl.loadGameSound(1);
							break;
						case 3: //帮助
							gl.loadGameHelpAbout(0);
							break;
						case 4: //购买提示
							gameTip = new GameTip(160, 160, GameMainLogic.getString(9), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4CD3F5);
							this.add(gameTip);
							break;
						case 5: //退出游戏
							gl.loadGameExit(0);
							break;
						}
					}
					else{
						switch(menuSelected)
						{
						case 0:
							close();
							break;
						case 1:
							gl.loadGameSound(1);
							break;
						case 2:
							gl.loadGameHelpAbout(0);
							break;
						case 3:
							gameTip = new GameTip(160, 160, GameMainLogic.getString(9), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4CD3F5);
							this.add(gameTip);
							break;
						case 4:
							if("CT".equals("CM")){
								GameInterface.exit(new GameInterface.GameExitCallback() {
									@Override
									public void onConfirmExit() {
										GameMainLogic gl = GameMainLogic.getInstance();
										gl.getGameView().getGameActivity().finish();
										gl.getCmActivity().finish();

										GameMainLogic.getInstance().exitGame();
									}
									@Override
									public void onCancelExit() {

									}
								});
							}
							else{
								gl.loadGameExit(0);
							}
							break;
						}
					}
					
				}
				else
				{
					// Other types report the highlighted row's operate code and close, so row 1 of
					// a type 3 menu sends 9. A final code of 0 sends the same value as Back.
					event(Constant.EVT_RETURN_VALUE, this, new Integer(operate[menuSelected]));
					close();
				}
				break;
			case GameKeyboard.KEY_SOFT_RIGHT:
			case GameKeyboard.KEY_BACK:
				if(type == 0)
				{
					if("CT".equals("CM")){
						GameInterface.exit(new GameInterface.GameExitCallback() {
							@Override
							public void onConfirmExit() {
								GameMainLogic gl = GameMainLogic.getInstance();
								gl.getGameView().getGameActivity().finish();
								gl.getCmActivity().finish();
								
								GameMainLogic.getInstance().exitGame();
							}
							@Override
							public void onCancelExit() {
								
							}
						});
					}
				}
				else
				{
					// Back on any menu but the main one reports 0 to the parent and closes; the
					// main menu closes only through the exit callback.
					event(Constant.EVT_RETURN_VALUE, this, new Integer(0));
					close();
				}
				break;
			}
		}
	}
	/**
	@param index item index whose selected bar animation restarts
	*/
	private void resumeMenuBar(int index)
	{
		// Restarts the highlighted bar's action at frame 0 and keeps the action bits. Other bar
		// types keep no frame state.
		if(barType == 2)
		{
			Animation ani = (Animation)bar;
			int action = (((Integer)itemSelected.elementAt(index)).intValue() >> 16)&0x0ffff;
			int frame = ani.setActCurrentFrame(action, 0);
			int temp = ((action << 16) & 0xffff0000) | frame;
			itemSelected.setElementAt(new Integer(temp), index);
		}
	}
	/**
	 * With saved data, the menu closes first, then the save, the player Lua script and the map
	 * load in that order. Without it, a tip shows string 10 with null for both button strings.
	 */
	private void loadGame()
	{
		GameMainLogic gl = GameMainLogic.getInstance();
		if(gl.checkLoadGame())
		{
			close();
			gl.loadGame();
			gl.loadPlayerLua();
			gl.loadGameMap(false, false);
		}
		else
		{
			gameTip = new GameTip(160, 160, GameMainLogic.getString(10), null, null, 0x4CD3F5);
			this.add(gameTip);
		}
	}
	public void draw(ICanvas g)
	{
		super.draw(g);
		// Only types above 1 draw the framed background; rows are drawn at y + height * i starting
		// from item drawIndex.
		if(type>1)drawBack(g);
		for(int i = 0; i < menuNum; i++)
		{
			if(drawIndex + i < items.size())
			{
				drawMenuBar(g, x, y + height * i, drawIndex + i);
				drawMenuString(g, x, y + height*i, drawIndex+i);
			}
		}
	}
	/**
	 * Null or blank labels draw nothing. The highlighted row passes its label through
	 * GameText.getString and uses the high color, others use the raw label; both masks keep 24
	 * bits, so 0x00FFFFFF00808080 gives 0xFFFFFF selected and 0x808080 normal.
	 */
	private void drawMenuString(ICanvas g, int x, int y,int index)
	{
		 String menu = (String)(items.elementAt(index));
		if(menu == null || menu.trim().equals("")){
			return ;
		}
			if(menuSelected == index)
			{
				long color = (menuItemColor >> 32) & 0x0ffffffL;
				GameText.drawString(g, GameText.getString(menu), x, y, color, align);
			}
			else
			{
			 long color = (menuItemColor&0xffffff);
				GameText.drawString(g, menu, x, y, color, align);
			}
	}
	/**
	 * The base class handles the event first. A 0 from the tip starts a new game with actor
	 * selection on type 0, and on other types closes the scene and returns to the main menu. A 0
	 * from actor selection leads to inputPlayerInfo; other values are ignored.
	 */
	public void event(int evt, Object win, Object value)
	{
		super.event(evt, win, value);
		if(evt == Constant.EVT_RETURN_VALUE)
		{
			if(win == gameTip)
			{
				if(((Integer)value).intValue() == 0)
				{
					GameMainLogic gl = GameMainLogic.getInstance();
					if(type == 0)
					{
						gl.newGame();  //显示选择角色
						gameActionSelect = new GameActorSelect();
						this.add(gameActionSelect);
					}
					else
					{
						Scene scene = gl.getScene();
						if(scene != null)
						{
							scene.close();
						}
						gl.loadGameMenu(0);
						this.close();
					}
				}
			}else if(win == gameActionSelect){
				if(((Integer)value).intValue() == 0){
					inputPlayerInfo();
				}
			}

		}
	}
	
	/**
	 * Builds the form labels, a name label and a birthday label with a month/day hint, each paired
	 * with the character's current value and a view code in views. One branch copies name and
	 * birthday from gl.characters[0] and starts the game without a form; the other opens the form
	 * with this window receiving formCallback.
	 */
	private void inputPlayerInfo() {
		GameMainLogic gl = GameMainLogic.getInstance();
		GameView gv = gl.getGameView();
		Player player = gl.getPlayer();
		StringBuffer sb = new StringBuffer();
		sb.append(GameMainLogic.getString(18)).append("(").append(GameMainLogic.getString(43)).append("/").append(GameMainLogic.getString(44)).append("):");
		
		int[] views = new int[]{0, 1, 0, 1};
		String name = GameMainLogic.getString(15);
		String birthday = sb.toString();
		String[] text = new String[]{name + ":", player.getCharacter().getName(), birthday, player.getCharacter().getBirthday()};
		if(views != null && text != null) {
			if("CT".equals("CT")){
				GameNPC npc = (GameNPC)gl.characters[0];
				String npcName = npc.getName();
				String npcBirthday = npc.getBirthday();
				GameNPC character = gl.getPlayer().getCharacter();
				
				character.setName(npcName);
				character.setBirthday(npcBirthday);
				gameActionSelect.close();
				// Same start order as formCallback: initGame, then the player Lua script, then the
				// map.
				gl.initGame();
				gl.loadPlayerLua();
				gl.loadGameMap(false, true);
			}
			else{
				gv.getGameActivity().openForm(this, views, text);
			}
		}
	}
	/**
	 * Returns string 46 as the error for a blank name or a bad birthday and null once the game has
	 * started. Birthday must be month/day: "3/15" passes, "13/1" fails the range check, and "315"
	 * has no slash, so substring(0, -1) throws and is caught. Any day up to 31 passes in every
	 * month, so "2/31" is accepted.
	 */
	public String formCallback(Activity activity) {
		GameMainLogic gl = GameMainLogic.getInstance();
		TextView view = (TextView)((FormActivity)activity).get(1);
		String name = view.getText().toString();
		if(name == null || name.trim().equals("")) {
			return GameMainLogic.getString(46);
		}
		
		view = (TextView)((FormActivity)activity).get(3);
		String birthday;
		try {
			birthday = view.getText().toString();
			int idx = birthday.indexOf("/");
			String mon = birthday.substring(0, idx);
			String day = birthday.substring(idx + 1);
			int m = Integer.parseInt(mon);
			int d = Integer.parseInt(day);
			
			if(m > 12 || m <=0 || d > 31 || d <= 0) {
				return GameMainLogic.getString(46);
			}
		} catch(Exception e) {
			return GameMainLogic.getString(46);
		}
		
		GameNPC character = gl.getPlayer().getCharacter();
		
		character.setName(name);
		character.setBirthday(birthday);
		gameActionSelect.close();
		gl.initGame();
		gl.loadPlayerLua();
		gl.loadGameMap(false, true);
		return null;
	}
	/**
	 * Disposes the bar only for types 1 and 2, because those were loaded by setBar. It then
	 * empties and drops the vectors and the background animation and removes all child windows.
	 */
	public void destroy()
	{
		if(barType == 1)
		{
			((ImageModule)bar).dispose();
		}
		else if(barType == 2)
		{
			((Animation)bar).dispose();
		}
		if(itemBar != null)
		{
			itemBar.removeAllElements();
			itemBar = null;
		}
		if(itemSelected != null)
		{
			itemSelected.removeAllElements();
			itemSelected = null;
		}
		if(items != null)
		{
			items.removeAllElements();
			items = null;
		}
		if(backAni != null){
			backAni.dispose();
			backAni = null;
		}
		cornor_act = null;
		line_act = null;
		operate = null;
		this.removeAll();
	}
}
