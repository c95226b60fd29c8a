/*
 * Exposes game engine operations to Lua scripts as a global table named game, where each entry is
 * one GameLib instance holding the index of the operation it runs. register builds the shared
 * instances once and maps each script name to its instance. When a script calls one, call switches
 * on that index and runs a static handler. Handlers read arguments by position from the call
 * frame, act through the GameMainLogic singleton (its top window, scene, player, characters, music
 * or calendar), push any results and return how many they pushed. Several handlers accept two
 * argument shapes and pick the target window or actor by argument count.
 */
package cn.zaldelor.game.engine;

import cn.zaldelor.game.effect.MobileAnimation;
import cn.zaldelor.game.effect.RainSide;
import cn.zaldelor.game.effect.RainTop;
import cn.zaldelor.game.effect.ScreenFlash;
import cn.zaldelor.game.effect.ScreenShake;
import cn.zaldelor.game.effect.SnowSide;
import cn.zaldelor.game.effect.SnowTop;
import cn.zaldelor.game.effect.WinEffect;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Item;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameMusic;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.game.window.GameActionResult;
import cn.zaldelor.game.window.GameDialog;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameStoryChoices;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.game.window.GeneralWindow;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.JavaFunction;
import cn.zaldelor.lua.LuaCallFrame;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.LuaTableImpl;
import cn.zaldelor.lua.LuaThread;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Calendar;

/**
 * One instance per script function; the instance holds no state but its index, so the same object
 * can serve every Lua state it is registered in.
 */
public final class GameLib implements JavaFunction {
	/**
	 * Operation codes double as slots in names and functions; they are grouped by topic, not by
	 * value, but together they cover each value from 0 to 28 exactly once.
	 */
	private static final byte FUNC_WAIT = 0;
	private static final byte FUNC_DIALOG = 1;
	
	private static final byte FUNC_ACTOR_GET = 2;
	private static final byte FUNC_ACTOR_INFO = 3;
	private static final byte FUNC_ACTOR_HIDE = 4;
	private static final byte FUNC_ACTOR_SHOW = 5;
	private static final byte FUNC_ACTOR_ADD_PROP = 6;
	private static final byte FUNC_ACTOR_FRIENDLINESS = 7;
	private static final byte FUNC_ACTOR_LOCATE = 8;
	private static final byte FUNC_ACTOR_DIE = 9;
	
	private static final byte FUNC_PLAYER_GET = 10;
	private static final byte FUNC_PLAYER_ADD_ITEMS = 11;
	
	private static final byte FUNC_SCENE_ADD_COMPONENT = 14;
	private static final byte FUNC_SCENE_REMOVE_COMPONENT = 15;
	private static final byte FUNC_SCENE_EFFECT = 26;
	
	private static final byte FUNC_SET_BACKGROUND = 12;
	private static final byte FUNC_SCENE_STORYCHOICE = 13;
	private static final byte FUNC_SCENE_SET_EFFECT = 27;
	private static final byte FUNC_SCENE_TIP = 28;
	
	private static final byte FUNC_SYS_DEVICE_INFO = 16;
	private static final byte FUNC_SYS_LOADSOUND = 17;
	private static final byte FUNC_SYS_SET_STORYSTATE = 18;
	private static final byte FUNC_SYS_GET_STORYSTATE = 19;
	private static final byte FUNC_SYS_DATETIME = 20;
	private static final byte FUNC_SYS_DAYPASSED = 21;
	private static final byte FUNC_SYS_SAVE = 22;
	private static final byte FUNC_SYS_EXIT = 23;
	private static final byte FUNC_SYS_SHAKE = 24;
	private static final byte FUNC_SYS_FLASH = 25;
	
	/**
	 * Sizes both arrays and bounds the loop in register, so it must stay one above the largest
	 * operation code (28); a new code needs this raised and a name assigned.
	 */
	private static final byte NUM_FUNCTIONS = 29;
	
	/**
	 * Shared by every registered state; null until the first register call fills it through
	 * initFunctions.
	 */
	private static GameLib[] functions;
	
	/**
	 * Indexed by operation code; the static block below assigns every slot from 0 to 28, so
	 * register never stores an entry under a null key.
	 */
	private static final String[] names = new String[NUM_FUNCTIONS];
	static {
		names[FUNC_WAIT] = "wait";
		names[FUNC_DIALOG] = "dialog";
		
		names[FUNC_ACTOR_GET] = "getActor";
		names[FUNC_ACTOR_INFO] = "getInfo";
		names[FUNC_ACTOR_SHOW] = "show";
		names[FUNC_ACTOR_HIDE] = "hide";
		
		names[FUNC_PLAYER_GET] = "getPlayer";
		names[FUNC_PLAYER_ADD_ITEMS] = "addItems";
		
		names[FUNC_ACTOR_ADD_PROP] = "addProps";
		names[FUNC_ACTOR_FRIENDLINESS] = "friendliness";
		names[FUNC_ACTOR_LOCATE] = "locate";
		names[FUNC_ACTOR_DIE] = "die";
		
		names[FUNC_SET_BACKGROUND] = "setBg";
		names[FUNC_SCENE_STORYCHOICE] = "storyChoices";
		names[FUNC_SCENE_ADD_COMPONENT] = "addComponent";
		names[FUNC_SCENE_REMOVE_COMPONENT] = "removeComponent";
		
		names[FUNC_SYS_DEVICE_INFO] = "getDeviceInfo";
		names[FUNC_SYS_LOADSOUND] = "loadSound";
		names[FUNC_SYS_SET_STORYSTATE] = "setStoryState";
		names[FUNC_SYS_GET_STORYSTATE] = "getStoryState";
		
		names[FUNC_SYS_DATETIME] = "getDateTime";
		names[FUNC_SYS_DAYPASSED] = "dayPassed";
		names[FUNC_SYS_SAVE] = "save";
		names[FUNC_SYS_EXIT] = "exit";
		names[FUNC_SYS_SHAKE] = "shake";
		names[FUNC_SYS_FLASH] = "flash";
		names[FUNC_SCENE_SET_EFFECT] = "setWinEffect";
		names[FUNC_SCENE_EFFECT] = "sceneEffect";
		names[FUNC_SCENE_TIP] = "tip";
	}
	
	/**
	 * Operation code that call switches on; set once by the constructor.
	 */
	private int index;
	
	public GameLib(int index) {
		this.index = index;
	}
	
	/**
	 * Each call installs a fresh table as the global game in the state's environment, replacing
	 * any earlier one, but fills it with the same shared instances.
	 */
	public static void register(LuaState state) {
		initFunctions();
		LuaTable table = new LuaTableImpl();
		state.getEnvironment().rawset("game", table);
		for (int i = 0; i < NUM_FUNCTIONS; i++)
			table.rawset(names[i], functions[i]);
	}
	
	/**
	 * Synchronized and null-checked so that concurrent first registrations still build a single
	 * array, and later calls reuse it.
	 */
	private static synchronized void initFunctions() {
		if (functions == null) {
			functions = new GameLib[NUM_FUNCTIONS];
			for (int i = 0; i < NUM_FUNCTIONS; i++) {
				functions[i] = new GameLib(i);
			}
		}
	}
	
	/**
	 * Gives scripts and debug output a readable name such as game.wait; an index outside names
	 * falls back to the default object text.
	 */
	public String toString() {
		return (index < names.length) ? ("game." + names[index]) : super.toString();
	}

	/**
	 * Return value is the count of results pushed onto the frame; an index with no case pushes
	 * nothing and returns 0.
	 */
	public int call(LuaCallFrame callFrame, int nArguments) {
		int result;
		switch (index) {
		case FUNC_WAIT:
			result = coroutine(callFrame, nArguments);
			break;
		case FUNC_DIALOG:
			result = dialog(callFrame, nArguments);
			break;
		case FUNC_ACTOR_GET:
			result = getActor(callFrame, nArguments);
			break;
		case FUNC_ACTOR_INFO:
			result = getActorInfo(callFrame, nArguments);
			break;
		case FUNC_ACTOR_SHOW:
			result = actorShow(callFrame, nArguments);
			break;
		case FUNC_ACTOR_HIDE:
			result = actorHide(callFrame, nArguments);
			break;
		case FUNC_PLAYER_GET:
			result = getPlayer(callFrame, nArguments);
			break;
		case FUNC_PLAYER_ADD_ITEMS:
			result = addItems(callFrame, nArguments);
			break;
		case FUNC_ACTOR_ADD_PROP:
			result = addProps(callFrame, nArguments);
			break;
		case FUNC_ACTOR_FRIENDLINESS:
			result = friendliness(callFrame, nArguments);
			break;
		case FUNC_ACTOR_LOCATE:
			result = locate(callFrame, nArguments);
			break;
		case FUNC_ACTOR_DIE:
			result = die(callFrame, nArguments);
			break;
		case FUNC_SET_BACKGROUND:
			result = setBackground(callFrame, nArguments);
			break;
		case FUNC_SCENE_STORYCHOICE:
			result = storyChoices(callFrame, nArguments);
			break;
		case FUNC_SCENE_ADD_COMPONENT:
			result = addComponent(callFrame, nArguments);
			break;
		case FUNC_SCENE_REMOVE_COMPONENT:
			result = removeComponent(callFrame, nArguments);
			break;
		case FUNC_SYS_DEVICE_INFO:
			result = getDeviceInfo(callFrame, nArguments);
			break;
		case FUNC_SYS_LOADSOUND:
			result = loadSound(callFrame, nArguments);
			break;
		case FUNC_SYS_SET_STORYSTATE:
			result = setStoryState(callFrame, nArguments);
			break;
		case FUNC_SYS_GET_STORYSTATE:
			result = getStoryState(callFrame, nArguments);
			break;
		case FUNC_SYS_DATETIME:
			result = getDateTime(callFrame, nArguments);
			break;
		case FUNC_SYS_DAYPASSED:
			result = dayPassed(callFrame, nArguments);
			break;
		case FUNC_SYS_SAVE:
			result = save(callFrame, nArguments);
			break;
		case FUNC_SYS_EXIT:
			result = exit(callFrame, nArguments);
			break;
		case FUNC_SYS_SHAKE:
			result = shake(callFrame, nArguments);
			break;
		case FUNC_SYS_FLASH:
			result = flash(callFrame, nArguments);
			break;
		case FUNC_SCENE_EFFECT:
			result = sceneEffect(callFrame, nArguments);
			break;
		case FUNC_SCENE_SET_EFFECT:
			result = setWinEffect(callFrame, nArguments);
			break;
		case FUNC_SCENE_TIP:
			result = tip(callFrame, nArguments);
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}
	
	/**
	 * Expects a Lua thread as the first argument and a number as the second; the number is
	 * truncated to an int event code on the thread before the thread is handed to the main logic,
	 * and nothing is returned to the script.
	 */
	private static int coroutine(LuaCallFrame callFrame, int nArguments) {
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaThread co = (LuaThread)callFrame.get(0);
		co.setEvent((int)BaseLib.rawTonumber(callFrame.get(1)).longValue());
		gl.setCoroutine(co);
		return 0;
	}
	
	/**
	 * With two or more arguments the first is the speaking character and the second the text; with
	 * one, the text is the only argument and the speaker stays null.
	 */
	private static int dialog(LuaCallFrame callFrame, int nArguments) {
		GameCharacter gc = null;
		String content;
		if (nArguments > 1) {
			gc = (GameCharacter)callFrame.get(0);
			content = BaseLib.rawTostring(callFrame.get(1));
		} else {
			content = BaseLib.rawTostring(callFrame.get(0));
		}
		GameDialog dialog = new GameDialog(gc, content);
		
		// The dialog is attached only when a top window exists, but it is pushed back to the
		// script either way so the script can keep a handle on it.
		IWindow top = GameMainLogic.getInstance().getTopWin();
		if (top != null)
			top.add(dialog);
		
		callFrame.push(dialog);
		return 1;
	}
	
	/**
	 * The id is truncated to an int and used directly as an array index; an id at or above the
	 * array length pushes nothing and returns 0 results.
	 */
	private static int getActor(LuaCallFrame callFrame, int nArguments) {
		int count = 0;
		int id = (int)BaseLib.rawTonumber(callFrame.get(0)).longValue();
		GameCharacter[] characters = GameMainLogic.getInstance().characters;
		if (id < characters.length) {
			callFrame.push(characters[id]);
			count = 1;
		}
		return count;
	}
	
	/**
	 * Builds a table with id, name and friend for any character, and adds profile and property
	 * fields only when the actor is a GameNPC.
	 */
	private static int getActorInfo(LuaCallFrame callFrame, int nArguments) {
		GameCharacter actor = (GameCharacter)callFrame.get(0);
		LuaTable lt = new LuaTableImpl();
		lt.rawset("id", new Long(actor.getId()));
		lt.rawset("name", actor.getName());
		lt.rawset("friend", new Long(actor.getFriendliness()));
		if (actor instanceof GameNPC) {
			GameNPC npc = (GameNPC) actor;
			lt.rawset("sex", new Long(npc.getSex()));
			lt.rawset("age", new Long(npc.getAge()));
			
			LuaTable t = new LuaTableImpl();
			// The birthday is read as month and day separated by a slash, e.g. "3/14" gives index
			// 1, month 3 and day 14.
			int index = npc.getBirthday().indexOf("/");
			int mon = Integer.parseInt(npc.getBirthday().substring(0, index));
			int day = Integer.parseInt(npc.getBirthday().substring(index+1));
			t.rawset("month", new Long(mon));
			t.rawset("day", new Long(day));
			lt.rawset("birth", t);
			lt.rawset("bloodtype", npc.getBloodtype());
			
			// Each short key maps to one Constant property read through getProp; scripts must use
			// these exact keys.
			lt.rawset("acting", new Long(npc.getProp(Constant.PROP_ACTING)));
			lt.rawset("singing", new Long(npc.getProp(Constant.PROP_SINGING)));
			lt.rawset("eloq", new Long(npc.getProp(Constant.PROP_ELOQUENCE)));
			lt.rawset("depo", new Long(npc.getProp(Constant.PROP_DEPORTMENT)));
			lt.rawset("bril", new Long(npc.getProp(Constant.PROP_BRILLIANCE)));
			lt.rawset("conf", new Long(npc.getProp(Constant.PROP_CONFIDENCE)));
			lt.rawset("fame", new Long(npc.getProp(Constant.PROP_FAME)));
			lt.rawset("pop", new Long(npc.getProp(Constant.PROP_MIXPOPULARITY)));
			
			lt.rawset("pres", new Long(npc.getProp(Constant.PROP_PRESSURE)));
			lt.rawset("fati", new Long(npc.getProp(Constant.PROP_FATIGUE)));
			lt.rawset("savings", new Long(npc.getProp(Constant.PROP_SAVINGS)));
			lt.rawset("cash", new Long(npc.getProp(Constant.PROP_CASH)));
			
			lt.rawset("affi", new Long(npc.getProp(Constant.PROP_SKILL_AFFINITY)));
			lt.rawset("sexy", new Long(npc.getProp(Constant.PROP_SKILL_SEXY)));
			lt.rawset("act", new Long(npc.getProp(Constant.PROP_SKILL_ACTION)));
			lt.rawset("humor", new Long(npc.getProp(Constant.PROP_SKILL_HUMOR)));
			lt.rawset("vill", new Long(npc.getProp(Constant.PROP_SKILL_VILLAIN)));
			lt.rawset("rebe", new Long(npc.getProp(Constant.PROP_SKILL_REBELLIOUS)));
			lt.rawset("inte", new Long(npc.getProp(Constant.PROP_SKILL_INTELLECTUALITY)));
			lt.rawset("topic", new Long(npc.getProp(Constant.PROP_SKILL_TOPIC)));
		}
		
		callFrame.push(lt);
		return 1;
	}
	
	/**
	 * Removes the actor only from a top window that is a Scene or a GameMap; any other top window,
	 * or none, leaves the call without effect.
	 */
	private static int actorHide(LuaCallFrame callFrame, int nArguments) {
		GameCharacter actor = (GameCharacter)callFrame.get(0);
		IWindow win = GameMainLogic.getInstance().getTopWin();
		if (win != null) { 
			if (win instanceof Scene)
				((Scene)win).removeActor(actor);
			else if (win instanceof GameMap) 
				((GameMap)win).removeActor(actor);
		}
		return 0;
	}
	
	/**
	 * The action is always applied; a new x and y are applied only when at least four arguments
	 * are given, otherwise the actor keeps its previous position.
	 */
	private static int actorShow(LuaCallFrame callFrame, int nArguments) {
		GameCharacter actor = (GameCharacter)callFrame.get(0);
		int act = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue();
		if (nArguments >= 4) {
			int x = (int)BaseLib.rawTonumber(callFrame.get(2)).longValue();
			int y = (int)BaseLib.rawTonumber(callFrame.get(3)).longValue();
			actor.setX(x);
			actor.setY(y);
		}
		actor.setAction(act);
		// As in actorHide, the actor joins the top window only when it is a Scene or a GameMap,
		// though its action and position have already changed.
		IWindow win = GameMainLogic.getInstance().getTopWin();
		if (win != null) {
			if (win instanceof Scene)
				((Scene)win).addActor(actor);
			else if (win instanceof GameMap) 
				((GameMap)win).addActor(actor);
		}
		return 0;
	}
	
	/**
	 * {{prop_index, exp_add, character}}
	 */
	private static int addProps(LuaCallFrame callFrame, int nArguments) {
		// The first argument must be a GameNPC, since skill and property changes go through NPC
		// methods; the second is a Lua array of entries read from index 1 up to its length.
		GameNPC actor = (GameNPC)callFrame.get(0);
		LuaTable props = (LuaTable)callFrame.get(1);
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= props.len(); i++) {
			LuaTable t = (LuaTable)props.rawget(i);
			int prop = (int)BaseLib.rawTonumber(t.rawget(1)).longValue();
			int value = (int)BaseLib.rawTonumber(t.rawget(2)).longValue();
			// Result lines are joined with newlines, the separator written before every entry
			// after the first.
			if (i != 1)
				sb.append("\n");
			
			// A friendliness entry changes the character given as its third element, not the first
			// argument; if that element is nil the entry changes nothing and adds no text.
			if (prop == Constant.PROP_FRIENDLINESS) {
				GameCharacter a = (GameCharacter)t.rawget(3);
				if (a != null) {
					a.setFriendliness(a.getFriendliness() + value);
					sb.append(GameMainLogic.getString(143));
					sb.append("  ");
					sb.append(a.getName());
					sb.append("  ");
					sb.append(GameMainLogic.getString(66));
					sb.append("    ");
					// A zero change is shown as +0 here, while other properties below show zero
					// without a sign because they test value > 0.
					if (value >= 0)
						sb.append("+");
					sb.append(value);
				}
			} else {
				// Props 8 to 15 are raised through addExp; every other prop is raised by the value.
				if (Constant.PROP_SKILL_AFFINITY <= prop && prop <= Constant.PROP_SKILL_TOPIC)
					actor.addExp(prop, value);
				else 
					actor.setProp(prop, actor.getProp(prop) + value);
				// The label string is looked up at the property code plus 20, so each property
				// code needs a matching string at that offset.
				sb.append(GameMainLogic.getString(prop+20));
				sb.append("：");
				if (value > 0)
					sb.append("+");
				sb.append(value);
			}
		}
		// All entries are gathered into one result window with the false flag, shown only if a top
		// window exists; the changes themselves are applied either way.
		IWindow win = GameMainLogic.getInstance().getTopWin();
		if (win != null) { 
			GameActionResult gameAction = new GameActionResult(sb.toString(), false);
			win.add(gameAction);
		}
		return 0;
	}
	
	/**
	 * The actor computes and applies the change from the script table and returns the delta, which
	 * is then shown in the same format as a friendliness entry in addProps but with the true flag.
	 */
	private static int friendliness(LuaCallFrame callFrame, int nArguments) {
		GameCharacter actor = (GameCharacter)callFrame.get(0);
		LuaTable friendliness = (LuaTable)callFrame.get(1);
		int value = actor.friendliness(friendliness);
		
		IWindow win = GameMainLogic.getInstance().getTopWin();
		
		if (win != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(GameMainLogic.getString(143));
			sb.append("  ");
			sb.append(actor.getName());
			sb.append("  ");
			sb.append(GameMainLogic.getString(66));
			sb.append("    ");
			if (value >= 0)
				sb.append("+");
			sb.append(value);
			GameActionResult gameAction = new GameActionResult(sb.toString(), true);
			win.add(gameAction);
		}
		return 0;
	}
	
	private static int locate(LuaCallFrame callFrame, int nArguments) {
		GameCharacter actor = (GameCharacter)callFrame.get(0);
		// The location is narrowed to a byte, so values outside -128..127 wrap; 200, for example,
		// becomes -56.
		byte location = (byte)BaseLib.rawTonumber(callFrame.get(1)).longValue();
		actor.setLocation(location);
		return 0;
	}
	
	private static int die(LuaCallFrame callFrame, int nArguments) {
		((GameCharacter)callFrame.get(0)).setDead(true);
		return 0;
	}
	
	/**
	 * Pushes the player's character object, so scripts can pass it to the actor functions such as
	 * getInfo or show.
	 */
	private static int getPlayer(LuaCallFrame callFrame, int nArguments) {
		Player player = GameMainLogic.getInstance().getPlayer();
		callFrame.push(player.getCharacter());
		return 1;
	}
	
	/**
	 * Takes a Lua array of item ids; a nil table or a missing player returns at once with no
	 * change.
	 */
	private static int addItems(LuaCallFrame callFrame, int nArguments) {
		LuaTable t = (LuaTable)callFrame.get(0);
		Player p = GameMainLogic.getInstance().getPlayer();
		if (t == null || p == null)
			return 0;
		
		int len = t.len();
		StringBuffer sb = new StringBuffer();
		sb.append(GameMainLogic.getString(199));
		// Each listed id adds one copy of that item, so an id that appears twice is added twice.
		for (int i = 1; i <= len; i++) {
			int id = (int)BaseLib.rawTonumber(t.rawget(i)).longValue();
			Item item = Item.getItem(id);
			p.addItem(item, 1);
			sb.append(item.getName());
			if (i < len)
				sb.append("，");
		}
		
		return 0;
	}
	
	/**
	 * The optional second argument must be a boolean, since it is cast straight to Boolean.
	 */
	private static int setBackground(LuaCallFrame callFrame, int nArguments) {
		GameMainLogic gl = GameMainLogic.getInstance();
		IWindow win = gl.getTopWin();
		boolean front = false;
		String bgFile = BaseLib.rawTostring(callFrame.get(0));
		if (nArguments > 1)
			front = (Boolean)callFrame.get(1);
		// A GameMap top window takes the file through setCg and ignores the front flag; otherwise
		// the current scene, if any, gets both.
		if (win != null && win instanceof GameMap)
			((GameMap)win).setCg(bgFile);
		else {
			Scene scene = gl.getScene();
			if (scene != null)
				scene.setBg(bgFile, front);
		}
		return 0;
	}
	
	/**
	 * The choices table is passed unread to GameStoryChoices along with the window it is added to;
	 * with no top window nothing is shown.
	 */
	private static int storyChoices(LuaCallFrame callFrame, int nArguments) {
		GameMainLogic gl = GameMainLogic.getInstance();
		IWindow win = gl.getTopWin();
		
		LuaTable choices = (LuaTable)callFrame.get(0);
		if (win != null)
			win.add(new GameStoryChoices(choices, win));
		return 0;
	}
	
	/**
	 * One argument means a component spec for the top window; two mean an explicit parent window
	 * and then the spec.
	 */
	private static int addComponent(LuaCallFrame callFrame, int nArguments) {
		IWindow parent;
		LuaTable t;
		
		if (nArguments == 1) {
			parent = GameMainLogic.getInstance().getTopWin();
			t = (LuaTable)callFrame.get(0);
		} else {
			parent = (IWindow)callFrame.get(0);
			t = (LuaTable)callFrame.get(1);
		}
		if (parent == null || t == null) 
			return 0;
		
		IWindow win = createComponent(t);
		if (win != null)
			parent.addComponent(win);
		
		// The created window is pushed back so the script can later pass it to removeComponent.
		callFrame.push(win);
		return 1;
	}
	
	/**
	 * The window to remove is the only argument when the top window is used, and the second
	 * argument when a parent is given first.
	 */
	private static int removeComponent(LuaCallFrame callFrame, int nArguments) {
		IWindow parent;
		
		if (nArguments == 1) 
			parent = GameMainLogic.getInstance().getTopWin();
		else 
			parent = (IWindow)callFrame.get(0);
		
		if (parent != null) {
			IWindow win = (IWindow)callFrame.get(nArguments == 1 ? 0 : 1);
			parent.removeComponent(win);
		}
		
		return 0;
	}
	
	/**
	 * x, y, width, height and win_type are required numbers; align and id are optional and default
	 * to 0, and the win value is passed through without conversion.
	 */
	private static IWindow createComponent(LuaTable t) {
		GeneralWindow window;
		if (t == null)
			window = null;
		else {
			int id = 0;
			int align = 0;
			int x = (int)BaseLib.rawTonumber(t.rawget("x")).longValue();
			int y = (int)BaseLib.rawTonumber(t.rawget("y")).longValue();
			int w = (int)BaseLib.rawTonumber(t.rawget("width")).longValue();
			int h = (int)BaseLib.rawTonumber(t.rawget("height")).longValue();
			int type = (int)BaseLib.rawTonumber(t.rawget("win_type")).longValue();
			Object obj = t.rawget("align");
			if (obj != null) 
				align = (int)BaseLib.rawTonumber(obj).longValue();
			
			Object winObj = t.rawget("win");
			obj = t.rawget("id");
			if (obj != null)
				id = (int)BaseLib.rawTonumber(obj).longValue();
			window = new GeneralWindow(x, y, w, h, type, winObj, id, align);
		}
		
		return window;
	}
	
	/**
	 * Returns two results, width then height, so scripts read them as a pair of values.
	 */
	private static int getDeviceInfo(LuaCallFrame callFrame, int nArguments) {
		callFrame.push(new Long(DeviceInfo.WIDTH));
		callFrame.push(new Long(DeviceInfo.HEIGHT));
		return 2;
	}
	
	/**
	 * A table argument is handed to the music object as is; any other value is converted to a
	 * string first.
	 */
	private static int loadSound(LuaCallFrame callFrame, int nArguments) {
		Object obj = callFrame.get(0);
		GameMainLogic gl = GameMainLogic.getInstance();
		GameMusic sound = gl.getMusic();
		if (obj instanceof LuaTable)
			sound.loadSound((LuaTable)obj);
		else 
			sound.loadSound(BaseLib.rawTostring(obj));
		return 0;
	}
	
	/**
	 * With two or more arguments the state belongs to the given NPC and is narrowed to a byte;
	 * with one it is the game-wide story state kept as an int.
	 */
	private static int setStoryState(LuaCallFrame callFrame, int nArguments) {
		if (nArguments >= 2) {
			GameNPC actor = (GameNPC)callFrame.get(0);
			int state = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue();
			actor.setStoryState((byte)state);
		} else {
			int state = (int)BaseLib.rawTonumber(callFrame.get(0)).longValue();
			GameMainLogic.getInstance().setStoryState(state);
		}
		return 0;
	}
	
	/**
	 * Any argument is taken as the NPC whose state is read; with none, the game-wide state is
	 * returned.
	 */
	private static int getStoryState(LuaCallFrame callFrame, int nArguments) {
		int state;
		if (nArguments >= 1) {
			GameNPC actor = (GameNPC)callFrame.get(0);
			state = actor.getStoryState();
		} else 
			state = GameMainLogic.getInstance().getStoryState();
		callFrame.push(new Long(state));
		return 1;
	}
	
	/**
	 * Reads the game's own calendar, not the device clock. Month is shifted by one because
	 * Calendar months start at 0, e.g. March is 2 and becomes 3; week is the Calendar day-of-week
	 * value, 1 for Sunday through 7 for Saturday.
	 */
	private static int getDateTime(LuaCallFrame callFrame, int nArguments) {
		GameMainLogic gl = GameMainLogic.getInstance();
		Calendar calendar = gl.getCalendar();
		LuaTable t = new LuaTableImpl();
		t.rawset("year", new Long(calendar.get(Calendar.YEAR)));
		t.rawset("month", new Long(calendar.get(Calendar.MONTH)+1));
		t.rawset("day", new Long(calendar.get(Calendar.DAY_OF_MONTH)));
		t.rawset("week", new Long(calendar.get(Calendar.DAY_OF_WEEK)));
		callFrame.push(t);
		return 1;
	}
	
	/**
	 * Ends the day through the top window: a Scene is closed with the true flag, a GameMap gets
	 * its window effect with the true flag, and any other window is left alone.
	 */
	public static int dayPassed(LuaCallFrame callFrame, int nArguments) {
		GameMainLogic gl = GameMainLogic.getInstance();
		IWindow win = gl.getTopWin();
		if (win instanceof Scene) {
			((Scene)win).closing(true);
		} else if (win instanceof GameMap) {
			((GameMap)win).addWinEffect(true);
		}
		return 0;
	}
	
	private static int save(LuaCallFrame callFrame, int nArguments) {
		GameMainLogic.getInstance().saveGame();
		return 0;
	}
	
	/**
	 * Closes the current scene, if any, before loading game menu 0.
	 */
	private static int exit(LuaCallFrame callFrame, int nArguments) {
		GameMainLogic gl= GameMainLogic.getInstance();
		Scene scene = gl.getScene();
		if (scene != null)
			scene.close();
		gl.loadGameMenu(0);
		return 0;
	}
	
	/**
	 * With no arguments the default shake starts; otherwise both a type and a count must be given.
	 */
	private static int shake(LuaCallFrame callFrame, int nArguments) {
		if (nArguments == 0)
			ScreenShake.start();
		else {
			int type = (int)BaseLib.rawTonumber(callFrame.get(0)).longValue();
			int times = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue();
			ScreenShake.start(type, times);
		}
		return 0;
	}
	
	/**
	 * Both the colour and the count are required numbers, truncated to ints before the flash
	 * starts.
	 */
	private static int flash(LuaCallFrame callFrame, int nArguments) {
		int color = (int)BaseLib.rawTonumber(callFrame.get(0)).longValue();
		int times = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue();
		ScreenFlash.start(color, times);
		return 0;
	}
	
	/**
	 * The effect code selects the window: 0 side rain, 1 top rain, 2 side snow, 3 top snow, 4 a
	 * moving animation; any other code, or a null table, yields null. Other keys are optional
	 * except in case 4.
	 */
	public static IWindow createWinEffect(LuaTable ltEffect) {
		AbstractWindow winEffect;
		if (ltEffect == null)
			winEffect = null;
		else {
			int effect = (int)BaseLib.rawTonumber(ltEffect.rawget("effect")).longValue();
			
			winEffect = null;
			Object obj;
			switch (effect) {
			case 0:
				winEffect = new RainSide(DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
				obj = ltEffect.rawget("wind");
				if (obj != null)
					((RainSide)winEffect).setWindDirection((int)BaseLib.rawTonumber(obj).longValue());
				obj = ltEffect.rawget("color");
				if (obj != null)
					((RainSide)winEffect).setColor((int)BaseLib.rawTonumber(obj).longValue());
				// For the side and top variants freq goes to setFrequence, while for SnowSide it
				// goes to setSum.
				obj = ltEffect.rawget("freq");
				if (obj != null)
					((RainSide)winEffect).setFrequence((int)BaseLib.rawTonumber(obj).longValue());
				break;
			case 1:
				winEffect = new RainTop(DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
				obj = ltEffect.rawget("color");
				if (obj != null)
					((RainTop)winEffect).setColor((int)BaseLib.rawTonumber(obj).longValue());
				obj = ltEffect.rawget("freq");
				if (obj != null)
					((RainTop)winEffect).setFrequence((int)BaseLib.rawTonumber(obj).longValue());
				break;
			case 2:
				winEffect = new SnowSide(DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
				obj = ltEffect.rawget("color");
				if (obj != null)
					((SnowSide)winEffect).setColor((int)BaseLib.rawTonumber(obj).longValue());
				obj = ltEffect.rawget("freq");
				if (obj != null)
					((SnowSide)winEffect).setSum((int)BaseLib.rawTonumber(obj).longValue());
				break;
			case 3:
				winEffect = new SnowTop(DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
				obj = ltEffect.rawget("color");
				if (obj != null)
					((SnowTop)winEffect).setColor((int)BaseLib.rawTonumber(obj).longValue());
				obj = ltEffect.rawget("freq");
				if (obj != null)
					((SnowTop)winEffect).setFrequence((int)BaseLib.rawTonumber(obj).longValue());
				break;
			case 4:
				//"aniName",n,actions, up
				String aniName = BaseLib.rawTostring(ltEffect.rawget("animation"));
				// Case 4 needs animation, count, up and actions all present; up must be a boolean.
				int num = (int)BaseLib.rawTonumber(ltEffect.rawget("count")).longValue();
				boolean up = (Boolean)ltEffect.rawget("up");
				LuaTable lt = (LuaTable)ltEffect.rawget("actions");
				// The Lua actions array is 1-based and copied into a 0-based byte array, e.g. {3,
				// 7} becomes actions[0] = 3 and actions[1] = 7.
				byte[] actions = new byte[lt.len()];
				for (int i = 1; i <= lt.len(); i++)
					actions[i-1] = (byte)BaseLib.rawTonumber(lt.rawget(i)).longValue();
				winEffect = new MobileAnimation(aniName, num, actions, up);
				break;
			}
		}
		
		return winEffect;
	}
	
	/**
	 * game.setWinEffect(win, effect, shadeParams)
	 */
	private static int setWinEffect(LuaCallFrame callFrame, int nArguments) {
		// Expects a target window and an effect code narrowed to a byte; a third argument is read
		// only for the two shade effects.
		IWindow parent = (IWindow)callFrame.get(0);
		byte effect = (byte)BaseLib.rawTonumber(callFrame.get(1)).longValue();
		
		IWindow winEffect = new WinEffect(effect);
		// The shade effects take their band and timing from the table keys startY, endY,
		// brightTick, darkTick and shadeTick, all required, and are marked not full screen.
		if (effect == WinEffect.WIN_EFFECT_SHADE_FDLB || effect == WinEffect.WIN_EFFECT_SHADE_FBLD) {
			LuaTable lt = (LuaTable)callFrame.get(2);
			int startY = (int)BaseLib.rawTonumber(lt.rawget("startY")).longValue();
			int endY = (int)BaseLib.rawTonumber(lt.rawget("endY")).longValue();
			int brightTime = (int)BaseLib.rawTonumber(lt.rawget("brightTick")).longValue();
			int darkTime = (int)BaseLib.rawTonumber(lt.rawget("darkTick")).longValue();
			int shadeTime = (int)BaseLib.rawTonumber(lt.rawget("shadeTick")).longValue();
			winEffect.setFullScreen(false);
			((WinEffect)winEffect).initShade(startY, endY, brightTime, darkTime, shadeTime);
		}
		// The effect is added with add, unlike sceneEffect, which attaches its effect with
		// addComponent.
		parent.add(winEffect);
		return 0;
	}
	
	/**
	 * Follows the argument shapes of addComponent but builds the child through createWinEffect,
	 * and pushes the created effect back to the script.
	 */
	private static int sceneEffect(LuaCallFrame callFrame, int nArguments) {
		IWindow parent;
		LuaTable t;
		
		if (nArguments == 1) {
			parent = GameMainLogic.getInstance().getTopWin();
			t = (LuaTable)callFrame.get(0);
		} else {
			parent = (IWindow)callFrame.get(0);
			t = (LuaTable)callFrame.get(1);
		}
		if (parent == null || t == null) 
			return 0;
		
		IWindow win = createWinEffect(t);
		parent.addComponent(win);
		
		callFrame.push(win);
		return 1;
	}
	
	/**
	 * With one argument the tip goes to the current scene rather than the top window; with two,
	 * the first is the parent window.
	 */
	private static int tip(LuaCallFrame callFrame, int nArguments) {
		IWindow parent;
		String text;
		
		if (nArguments == 1) {
			parent = GameMainLogic.getInstance().getScene();
			text = BaseLib.rawTostring(callFrame.get(0));
		} else {
			parent = (IWindow)callFrame.get(0);
			text = BaseLib.rawTostring(callFrame.get(1));
		}
		if (parent == null || text == null) 
			return 0;
		
		// The tip always uses the same fixed position and colour values, and the call returns no
		// results to the script.
		GameTip tip = new GameTip(160, 160, text, null, null, 0xf6ff00);
		parent.add(tip);
		
		return 0;
	}
}
