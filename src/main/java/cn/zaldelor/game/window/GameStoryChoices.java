/*
 * Shows a list of story choices over a parent window, three rows at a time. Each choice is a Lua
 * table of text, type and arguments. The constructor may add a first entry for a living character
 * at the scene's level, and it widens the box to fit the longest text. A press selects a row or
 * scrolls, and a release on the same row runs that choice's type. A number form, a nested system
 * window, or a submenu keeps this window open until formCallback or event handles the next step.
 */
package cn.zaldelor.game.window;

import android.app.Activity;
import android.widget.TextView;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.GameCanvas;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.engine.GameLib;
import cn.zaldelor.game.game.GameCharacter;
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
import cn.zaldelor.lua.LuaTableImpl;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameStoryChoices extends AbstractWindow implements IWindow {

	/**
	 * 1-based Lua array; each entry holds text at 1, type at 2, and arguments at 3 and 4.
	 */
	private LuaTable storyChoices;
	private IWindow parent;
	private short frame;
	private int width, height;
	/**
	 * justTouched allows drag scrolling only after a press in the list area; enableSoftKey is
	 * cleared when any choice has type 7.
	 */
	private boolean justTouched, enableSoftKey;
	/**
	 * Set by a press; the release acts only if a drag scroll has not cleared it.
	 */
	private boolean bTouched;
	private int touchY;
	private byte dIndex;//绘制的第一个选项序号，比如第二个项开始绘制到第四个项，dIndex就是2
	private byte sIndex;//选中的项序号
	private GameSystem gs;
	private Animation sysAni;
	/**
	 * True when an entry was prepended, so indices passed to actionCheck are shifted back by one.
	 */
	private boolean bAdded;
	
	/**
	 * Remembers type 3 or 4 between inputNumber and formCallback.
	 */
	private byte action;

	public GameStoryChoices(LuaTable choices, IWindow window) {
		GameMainLogic gl = GameMainLogic.getInstance();
		storyChoices = choices;		
		parent = window;
		dIndex = 1;
		sIndex = 1;
		// The panel is five text rows high, and 400 is the minimum width.
		height = GameText.TXT_H * 5;
		width = 400;
		sysAni = Animation.load("I_System.xani");
		frame = sysAni.setActCurrentFrame(31, 0);
		enableSoftKey = true;
		
		//检查functionkey项
		int i;
		for (i=1; i<=choices.len(); i++) {
			LuaTable t = (LuaTable)choices.rawget(i);
			if ((int)BaseLib.rawTonumber(t.rawget(2)).longValue() == 7) {
				enableSoftKey = false;
				break;
			}
		}
		
		//在场景中，为同一地点的第一个存活角色增加接话的选项
		if (enableSoftKey && window instanceof Scene) {
			int level = ((Scene)window).getLevel();
			if (storyChoices != null) {
				LuaTable t = null;
				// Only the first living character whose location equals the scene level gets an
				// entry.
				for (i=0; i<gl.characters.length; i++) {
					if (gl.characters[i].isDead()) continue;
					
					if (gl.characters[i].getLocation() == level) {
						t = new LuaTableImpl();
						StringBuffer sb = new StringBuffer();
						sb.append(GameMainLogic.getString(143)).append(gl.characters[i].getName());
						sb.append(GameMainLogic.getString(109));
						t.rawset(1, sb.toString());
						// Type 5 with the character as argument 3 opens the submenu built on
						// release.
						t.rawset(2, new Long(5L));
						t.rawset(3, gl.characters[i]);
						bAdded = true;
						break;
					}
				}
				
				if (t != null) {
					// Rebuilds the list with the new entry at 1 and the script's entries shifted
					// up by one.
					LuaTable lt = new LuaTableImpl();
					lt.rawset(1, t);
					for (i=1; i<=storyChoices.len(); i++) {
						lt.rawset(i+1, storyChoices.rawget(i));
					}					
					storyChoices = lt;
				}
			}
		}
		// Width becomes the maximum of 400 and each text width, plus one TXT_W of padding; for
		// example, texts of 350 and 460 give 460+TXT_W.
		for (i=1; i<=storyChoices.len(); i++) {
			LuaTable lt = (LuaTable)storyChoices.rawget(i);
			int w = GameText.getStringWidth(BaseLib.rawTostring(lt.rawget(1)));
			if (width >= w) {
				w = width;
			}
			width = w;
		}
		width += GameText.TXT_W;
		
	}

	@Override
	public void keyEventHandler(int key, int event) {
		GameMainLogic gl = GameMainLogic.getInstance();
		switch(event) {
		case GameKeyboard.KEY_RELEASED:
			break;
		case GameKeyboard.POINTER_PRESSED:
			int px = ((key>>16)&0xffff);
			int py = (key&0xffff);
			// Presses in the two top-right squares are forwarded to the parent only while soft
			// keys are enabled.
			if (720<=px && px<=800 && py>=0 && py<=80 && enableSoftKey) {
				parent.keyEventHandler(key, event);
			} else if (630<=px && px<=710 && py>=0 && py<=80 && enableSoftKey) {
				parent.keyEventHandler(key, event);
			} else {
				int h = 260;
				// Arrow hit areas lie within 64 px of the center; dIndex+2 < len keeps three rows
				// filled, so a list of 5 scrolls to dIndex 3 at most.
				if (Math.abs(px-400)<=64) {
					if (226<=py && py<=270) {
						if (dIndex > 1) {
							dIndex --;
						}
						break;
					} else if (h + height - 12<=py && py<=h + height - 12 + 34) {
						if (dIndex + 2 < storyChoices.len()) {
							dIndex ++;
						}
						break;
					}
				}
				touchY = py;
				
				if ((800-width)>>1<px && px<(800+width)>>1) {
					h += GameText.TXT_H;
					// The row under the press is counted from the first text row; only rows 0 to 2
					// change the selection, for example dIndex 2 and row 1 select 3.
					int index = (byte)((py-h)/GameText.TXT_H);
					if (index >= 0 && index <= 2) {
						sIndex = (byte)(dIndex + index);
					}				
				}
				
				bTouched = true;
				justTouched = true;
			}
			break;
		case GameKeyboard.POINTER_RELEASED:
			justTouched = false;
			if (bTouched) {
				px = ((key>>16)&0xffff);
				py = (key&0xffff);
				int index = -1;
				if ((800-width)>>1<px && px<(800+width)>>1) {
					int h = 260+GameText.TXT_H;
					// The release row is computed the same way; the choice runs only when it
					// equals the row selected on press, so sliding to another row cancels.
					index = (byte)((py-h)/GameText.TXT_H + dIndex);
				}
				if (index == sIndex) {
					gl.getMusic().play(0);
					
					if (storyChoices != null && storyChoices.len() > 0) {
						LuaState luaState = gl.getLuaState();
						LuaTable t = (LuaTable)storyChoices.rawget(sIndex);
						int type = (int)BaseLib.rawTonumber(t.rawget(2)).longValue();
						switch(type) {
						case 0:
							LuaClosure check = (LuaClosure)luaState.getEnvironment().rawget("actionCheck");
							if (check != null) {
								// actionCheck receives the position in the script's own list; a
								// false result returns early and leaves this window open.
								boolean b = (Boolean)luaState.call(check, new Long(bAdded?sIndex-1:sIndex), null, null);
								if (!b) return;
							}
							GameActionResult gameAction = new GameActionResult(BaseLib.rawTostring(t.rawget(3)), (LuaTable)t.rawget(4));
							parent.add(gameAction);
							break;
						case 1:
							if (gl.getScene() != null) {
								gl.getScene().closing(false);
							}
							break;
						case 2:
							// Returns without closing; event closes this window when the system
							// window closes.
							gs = new GameSystem(9);
							gs.init();
							add(gs);
							return;
						case 3:
						case 4:			
							action = (byte)type;
						    // The window stays open while the form is shown; formCallback applies
						    // the result.
						    inputNumber();
						    return;
						case 5:
							// Replaces the list with three type-6 entries for the same character,
							// labelled by strings 104 to 106 and carrying 3 to 5 as argument 4;
							// the window stays open.
							LuaTable lt = new LuaTableImpl();
							for (int i=0; i<3; i++) {
								LuaTable tTmp = new LuaTableImpl();
								tTmp.rawset(1, GameMainLogic.getString(i+104));
								tTmp.rawset(2, new Long(6L));
								tTmp.rawset(3, t.rawget(3));
								tTmp.rawset(4, new Long(i+3));
								lt.rawset(i+1, tTmp);
							}
							storyChoices = lt;
							return;
						case 6:
							gl.getPlayer().interactive((GameCharacter)t.rawget(3), (int)BaseLib.rawTonumber(t.rawget(4)).longValue());
							break;
						case 7:
							// The script receives a 0-based index.
							gl.resume(Constant.EVT_RETURN_VALUE, new Long(sIndex-1));
							break;
						}
						
						// Reached after types 0, 1, 6, 7 and any unknown type.
						close();
					}
				}
			}
			bTouched = false;
			break;
		case GameKeyboard.POINTER_DRAGGED:
			if (justTouched) {
				py = (key&0xffff);
				// A drag of more than 50 px scrolls one row, resets the anchor, and clears
				// bTouched so the release selects nothing.
				if (py - touchY > 50) {
					if (dIndex > 1) {
						dIndex --;
					}
					touchY = py;
					bTouched = false;
				} else if (touchY - py > 50) {
					if (dIndex + 2 < storyChoices.len()) {
						dIndex ++;
					}
					touchY = py;
					bTouched = false;
				}
			}
			break;
		}
	}

	@Override
	public void draw(ICanvas g) {
		super.draw(g);
		if (storyChoices == null || storyChoices.len() <= 0)
			return;
		
		int h = 260;
		g.fillTransparentRect(0, h, 800, height, 0x122243, 70);
		frame = sysAni.nextFrame(31, frame);
		// The up arrow shows only when rows lie above; the down arrow shows only when more than
		// three rows remain from dIndex.
		if (dIndex > 1) {
			sysAni.draw(g, 400, h + 12, 31, frame, 0, false);
		}
		if (dIndex + 2 < storyChoices.len()) {
			sysAni.draw(g, 400, h + height - 12, 32, frame, 0, false);
		}
		h += GameText.TXT_H;
		// The highlight is drawn only when the selected row is among the three visible rows.
		if (sIndex >= dIndex && sIndex <= (dIndex+2)) {
			g.setColor(0x20b3ff);
			g.fillRoundRect((800-width)>>1, h+GameText.TXT_H*(sIndex-dIndex)-1, width, GameText.TXT_H+2, 8, 8);
		}
		for (int i=0; i<3 && (dIndex+i) <= storyChoices.len(); i++) {
			GameText.drawString(g, BaseLib.rawTostring(((LuaTable)storyChoices.rawget(dIndex+i)).rawget(1)), 400, h, 0xfffc00L, GameCanvas.HCENTER);
			h += GameText.TXT_H;
		}
	}
	
	private void inputNumber() {
		GameMainLogic gl = GameMainLogic.getInstance();
		GameView gv = gl.getGameView();
		Player player = gl.getPlayer();
		
		int[] views = null;
		String[] texts = null;
		// The form gets three fields; the third shows the current cash (action 3) or savings
		// (action 4).
		if (action == 3) {
    		views = new int[3];
    		views[1] = 2;
    		texts = new String[3];
    		texts[0] = GameMainLogic.getString(146) + "：";
    		texts[1] = "";
    		texts[2] = GameMainLogic.getString(148) + "：" + player.getCharacter().getProp(Constant.PROP_CASH);
    	} else if (action == 4) {
    		views = new int[3];
    		views[1] = 2;
    		texts = new String[3];
    		texts[0] = GameMainLogic.getString(146) + "：";
    		texts[1] = "";
    		texts[2] = GameMainLogic.getString(147) + "：" + player.getCharacter().getProp(Constant.PROP_SAVINGS);
    	}
		if (views != null && texts != null)
			gv.getGameActivity().openForm(this, views, texts);
	}

	@Override
	public String formCallback(Activity activity) {
		GameMainLogic gl = GameMainLogic.getInstance();
		Player player = gl.getPlayer();
		
		FormActivity form = (FormActivity)activity;
		TextView text = (TextView)form.get(1);
		int n;
		try {
			// Returns message text for invalid input and null once the transfer is done.
			n = Integer.parseInt(text.getText().toString());
		} catch(Exception e) {
			return GameMainLogic.getString(149);
		}
		if (n <= 0) {
			return GameMainLogic.getString(149);
		}
		switch(action) {
		case 3:
			// Action 3 moves cash to savings and action 4 does the reverse, after a balance check;
			// for example, cash 100 and n 30 leave cash 70 and add 30 to savings.
			if (player.getCharacter().getProp(Constant.PROP_CASH) < n) {
				return GameMainLogic.getString(151);
			}
			player.getCharacter().setProp(Constant.PROP_CASH, player.getCharacter().getProp(Constant.PROP_CASH) - n);
			player.getCharacter().setProp(Constant.PROP_SAVINGS, player.getCharacter().getProp(Constant.PROP_SAVINGS) + n);
			break;
		case 4:
			if (player.getCharacter().getProp(Constant.PROP_SAVINGS) < n) {
				return GameMainLogic.getString(150);
			}
			player.getCharacter().setProp(Constant.PROP_SAVINGS, player.getCharacter().getProp(Constant.PROP_SAVINGS) - n);
			player.getCharacter().setProp(Constant.PROP_CASH, player.getCharacter().getProp(Constant.PROP_CASH) + n);
			break;
		}
		return null;
	}
	
	@Override
	public void event(int type, Object obj, Object data) {
		super.event(type, obj, data);
		if (type == EVT_WIN) {
			if (((Integer)data).intValue() == WIN_CLOSE) {
				// Only the closing of the nested system window from type 2 closes this list and
				// advances the day.
				if (obj == gs) {
					close();
					GameLib.dayPassed(null, 0);
				}
			}
		}
	}
	
	@Override
	public void destroy() {
		if (sysAni != null) {
			sysAni.dispose();
		}
		removeAll();
	}

}
