/*
 * Shows one full-screen game window whose behaviour depends on the integer type given to the
 * constructor. The types are an animated icon menu (0), text panels (2, 41), scrolling lists of
 * actors (3), works (4) and 30 days of plans (5), a shop-and-bag grid (1, 9), an equipment screen
 * (6) and an item detail (61). The constructor runs first, then init() loads that type's state;
 * keyEventHandler turns key and pointer input into selection, scrolling and child windows, and
 * draw paints the screen each frame. The fields sIndex, dIndex/dShopIndex, touchIndex and focus
 * connect input to drawing: a second tap on the same cell opens a menu. event() carries out what
 * child menus and tips return, and quantities pass through inputNumber to a form and back through
 * formCallback.
 */
package cn.zaldelor.game.window;

import android.app.Activity;
import android.widget.TextView;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Item;
import cn.zaldelor.game.game.Plan;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.FormActivity;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameView;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class GameSystem extends AbstractWindow implements IWindow {
	/**
	 * Last child GameSystem opened from here; event() compares the sender against it, and
	 * init()/close paths configure it before add().
	 */
	private GameSystem gs;
	/**
	 * Side in pixels of one grid cell; every hit test and every grid draw divides or multiplies by
	 * it.
	 */
	private byte ICON_SIZE = 65;
	private static final byte LEFT_MARGIN = 20;
	/**
	 * Number of grid columns; set in init for the shop, bag and equipment screens, and used
	 * together with ICON_ROW to turn a cell into a slot index.
	 */
	private byte ICON_COL;
	/**
	 * Visible rows; init sets it for grid screens, and draw recomputes it every frame for the list
	 * types 3, 4 and 5 from the space left on screen.
	 */
	private byte ICON_ROW;
	private BitmapRef background;
	/**
	 * One int per menu icon: bits 24-31 hold the normal action, bits 16-23 the selected action,
	 * and the low 16 bits the current frame.
	 */
	private int[] aniActFrame;
	private short frame;
	/**
	 * Absolute index of the selected slot, row or icon, shared by input, drawing and event
	 * handling.
	 */
	private int sIndex = 0;
	/**
	 * First visible bag slot or list row; grids move it in steps of ICON_COL, lists in steps of
	 * one.
	 */
	private int dIndex = 0;
	/**
	 * Bag slot picked as the source of a move on the equipment screen, or -1 when no move is
	 * pending.
	 */
	private int cIndex = -1;
	/**
	 * First visible shop slot; it starts at 0 and only changes by ICON_COL, so it stays on a row
	 * boundary.
	 */
	private byte dShopIndex = 0;
	private int uiType;
	private Animation iconAni;
	private ImageModule im;
	private Player player;
	/**
	 * Index chosen by the previous release; a release landing on the same index counts as a second
	 * tap.
	 */
	private int touchIndex;
	/**
	 * Y of the press, reset after each drag step so that every further threshold distance scrolls
	 * once more.
	 */
	private int touchY;
	/**
	 * Set on press and cleared by a scrolling drag, so a release after a scroll does not count as
	 * a tap.
	 */
	private boolean bTouched;
	/**
	 * Last value returned by a menu; event() stores it before acting on it and also reads it from
	 * a child window.
	 */
	private byte operate;
	private IWindow menu;
	/**
	 * 1 selects the shop grid or the equipment slots, 0 the bag; it decides where highlights and
	 * name bubbles go.
	 */
	private byte focus = 0;
	private GameTip gt;
	/**
	 * Compared with the character's style slots 8 to 15 when back is pressed on type 8, and passed
	 * to changeStyle on confirmation.
	 */
	private byte[] styles;
	private Item item;
	private GameText gameText;
	private Vector actors;
	/**
	 * Wrapped lines of item effect text or of the property comparison built by getShowInfo.
	 */
	private String[] strInfo;
	private Work work;
	private Calendar calendar;
	private Date date;
	private Item[] shops;
	/**
	 * Vertical scroll offset of the property text on the equipment screen, advanced 2 px per
	 * frame.
	 */
	private short offY;
	private short cornor_frame;
	private short line_frame;
	private Animation sysAni;
	/**
	 * Actions for the four frame corners, in the order top-left, top-right, bottom-left,
	 * bottom-right as drawBack uses them.
	 */
	private int[] cornor_act = { 4, 5, 6, 7 };
	/**
	 * Actions for the frame edges: top, bottom, left and right; index 0 also draws the separators
	 * inside screens.
	 */
	private int[] line_act = { 8, 9, 10, 11 };
	/**
	 * Spacing between icon cells on the icon menu, both horizontally and vertically.
	 */
	private static final short ICON_ANI_WIDTH = 120;
	/**
	 * Height of the equipment and property panel above the bag on the equipment screen; init sets
	 * it.
	 */
	private short playerH;

	/**
	 * Uses the player from the GameMainLogic singleton; the background is loaded for every type,
	 * but the frame animation only for non-zero types, because only type 0 draws with iconAni
	 * instead of drawBack.
	 */
	public GameSystem(int type) {
		player = GameMainLogic.getInstance().getPlayer();
		uiType = type;
		setFullScreen(true);
		background = ResourceManager.getBitmapRef("I_BackGround.png");
		if (uiType != 0) {
			sysAni = Animation.load("I_System.xani");
		}
	}

	/**
	 * Prepares the per-type data that draw and the input handlers expect; callers set fields such
	 * as work or item on a new instance before calling it.
	 */
	public void init() {
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaTable icon;
		LuaTable t;
		switch (uiType) {
		// Calls the Lua global gameSystem with this window and expects a table holding icon_file
		// plus array entries of {normalAction, selectedAction}.
		case 0:
			LuaClosure luaExecutor = (LuaClosure) gl.getLuaState()
					.getEnvironment()
					.rawget("gameSystem");
			icon = (LuaTable) gl.getLuaState().call(luaExecutor, this, null,
					null);
			iconAni = Animation
					.load(BaseLib.rawTostring(icon.rawget("icon_file")));
			aniActFrame = new int[icon.len()];

			int ori;
			int selected;
			// Lua arrays start at 1, so entry i fills aniActFrame[i - 1].
			for (int i = 1; i <= icon.len(); i++) {
				t = (LuaTable) icon.rawget(i);
				ori = (int) BaseLib.rawTonumber(t.rawget(1)).longValue();
				selected = (int) BaseLib.rawTonumber(t.rawget(2)).longValue();
				// 高8位为普通动作，次8位为选中动作，低16位为当前帧
				if (i == 1) {
					aniActFrame[i - 1] = ((ori << 24) & 0xFF000000)
							| ((selected << 16) & 0x00FF0000)
							| iconAni.setActCurrentFrame(selected, 0);
				} else {
					aniActFrame[i - 1] = ((ori << 24) & 0xFF000000)
							| ((selected << 16) & 0x00FF0000)
							| iconAni.setActCurrentFrame(ori, 0);
				}
			}

			break;
		case 3:
			// Lists every character except the player's own and any that are dead; dIndex and
			// sIndex then index this vector.
			actors = new Vector(2, 2);
			gl = GameMainLogic.getInstance();
			for (int i = 0; i < gl.characters.length; i++) {
				if (player.getCharacter() != gl.characters[i]
						&& !gl.characters[i].isDead()) {
					actors.addElement(gl.characters[i]);
				}
			}
			break;
		// Equipment screen: the bag gets the height left after the title, the 160 px panel and
		// margins, split into whole rows of ICON_SIZE; if TXT_H were 30 that is
		// (480-30-10-30-160-16)/65 = 3 rows.
		case 6:
			im = ImageModule.load("I_Icon.xmod");
			ICON_COL = 11;
			playerH = 160;
			ICON_ROW = (byte) ((480 - GameText.TXT_H - 10 - GameText.TXT_H
					- playerH - 16) / ICON_SIZE);
			// Starts the comparison text with bag slot 0, since focus is 0 and sIndex is 0 at this
			// point.
			getShowInfo(player.getBag()[0]);
			break;
		// Profile sheet: each line is label string, full-width colon, value; it starts with a
		// colour escape read by GameText, and sex 1 picks string 40, otherwise 41.
		case 2:
			// 执行属性信息载入
			StringBuffer sb = new StringBuffer();
			GameNPC actor = player.getCharacter();
			sb.append("\\c000000ffc800");
			sb.append(GameMainLogic.getString(15));
			sb.append("：");
			sb.append(actor.getName());
			sb.append("\n");
			sb.append(GameMainLogic.getString(16));
			sb.append("：");
			sb.append(actor.getAge());
			sb.append("\n");
			sb.append(GameMainLogic.getString(17));
			sb.append("：");
			sb.append(actor.getSex() == 1 ? GameMainLogic.getString(40)
					: GameMainLogic.getString(41));
			sb.append("\n");
			sb.append(GameMainLogic.getString(18));
			sb.append("：");
			sb.append(actor.getBirthday());
			sb.append("\n");
			sb.append(GameMainLogic.getString(19));
			sb.append("：");
			sb.append(actor.getBloodtype());
			sb.append("\n");
			// Empty lines split the sheet into identity, money and skill groups.
			sb.append("\n");

			sb.append(GameMainLogic.getString(36));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_PRESSURE));
			sb.append("\n");
			sb.append(GameMainLogic.getString(37));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_FATIGUE));
			sb.append("\n");
			sb.append(GameMainLogic.getString(14));
			sb.append("：");
			sb.append(player.getGoldnote());
			sb.append("\n");
			sb.append(GameMainLogic.getString(38));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_CASH));
			sb.append("\n");
			sb.append(GameMainLogic.getString(39));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_SAVINGS));
			sb.append("\n");
			sb.append("\n");

			sb.append(GameMainLogic.getString(20));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_ACTING));
			sb.append("\n");
			sb.append(GameMainLogic.getString(21));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_SINGING));
			sb.append("\n");
			sb.append(GameMainLogic.getString(22));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_ELOQUENCE));
			sb.append("\n");
			sb.append(GameMainLogic.getString(23));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_DEPORTMENT));
			sb.append("\n");
			sb.append(GameMainLogic.getString(24));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_BRILLIANCE));
			sb.append("\n");
			sb.append(GameMainLogic.getString(25));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_CONFIDENCE));
			sb.append("\n");
			sb.append(GameMainLogic.getString(26));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_FAME));
			sb.append("\n");
			sb.append(GameMainLogic.getString(27));
			sb.append("：");
			sb.append(actor.getProp(Constant.PROP_MIXPOPULARITY));

			// The text box sits under the title with a LEFT_MARGIN border on both sides, so it is
			// 800 - 40 = 760 px wide.
			gameText = new GameText();
			gameText.init(sb.toString(), LEFT_MARGIN, GameText.TXT_H + 13, 800
					- (LEFT_MARGIN << 1), 480 - GameText.TXT_H - 24);
			gameText.setTxtMode(0, 0, 0x2a1508);
			gameText.initScrollBar(0, new Long(0xc1ff), 8, 0, new Long(0xc1ff),
					8);
			break;
		// The Calendar and Date objects are created once here and reused by draw for each of the
		// 30 day rows.
		case 5:
			calendar = Calendar.getInstance();
			date = new Date();
			break;
		// Work details: relies on work being set by the opener before init, from the works list
		// (type 4) or from a plan (type 5).
		case 41:
			date = new Date();
			calendar = Calendar.getInstance();
			// 执行属性信息载入
			sb = new StringBuffer();
			sb.append(GameMainLogic.getString(67));
			sb.append("：");
			sb.append(work.getName());
			sb.append("\n");
			sb.append(GameMainLogic.getString(69));
			sb.append("：");
			sb.append(work.getJob());
			sb.append("\n");
			sb.append(GameMainLogic.getString(70));
			sb.append("：");
			sb.append(work.getHard());
			sb.append("\n");
			sb.append(GameMainLogic.getString(71));
			sb.append("：");
			// Dates count whole days from work.getStartup(): the first date is reviewDays - 1 days
			// later, the second reviewDays days, the last reviewDays + totalDays days; with
			// reviewDays 3 the first date is two days after startup.
			date.setTime(work.getStartup() + (work.getReviewDays() - 1)
					* Constant.DAY_MILLIS);
			calendar.setTime(date);
			// Calendar.MONTH starts at 0, so 1 is added before printing.
			sb.append(calendar.get(Calendar.MONTH) + 1);
			sb.append(GameMainLogic.getString(43));
			sb.append(calendar.get(Calendar.DAY_OF_MONTH));
			sb.append(GameMainLogic.getString(44));
			sb.append("\n");
			sb.append(GameMainLogic.getString(72));
			sb.append("：");
			sb.append(work.getPeriod());
			sb.append("\n");
			if (work.getStatus() == 2) {
				sb.append(GameMainLogic.getString(155));
				sb.append("：");
				sb.append(work.getFinished());
				sb.append("\n");
			}
			sb.append(GameMainLogic.getString(73));
			sb.append("：");
			date.setTime(work.getStartup() + work.getReviewDays() * Constant.DAY_MILLIS);
			calendar.setTime(date);
			sb.append(calendar.get(Calendar.MONTH) + 1);
			sb.append(GameMainLogic.getString(43));
			sb.append(calendar.get(Calendar.DAY_OF_MONTH));
			sb.append(GameMainLogic.getString(44));
			sb.append("\n");
			sb.append(GameMainLogic.getString(74));
			sb.append("：");
			date.setTime(work.getStartup()
					+ (work.getReviewDays() + work.getTotalDays()) * Constant.DAY_MILLIS);
			calendar.setTime(date);
			sb.append(calendar.get(Calendar.MONTH) + 1);
			sb.append(GameMainLogic.getString(43));
			sb.append(calendar.get(Calendar.DAY_OF_MONTH));
			sb.append(GameMainLogic.getString(44));
			sb.append("\n");
			sb.append(GameMainLogic.getString(75));
			sb.append("：");
			// Bit i of getWeek() marks a weekday; bit 0 prints as 7 and the others as i, so the
			// mask 0b0000011 prints "  7  1".
			for (int i = 0; i < 7; i++) {
				if ((((1 << i) & work.getWeek()) != 0)) {
					sb.append("  ");
					if (i == 0) {
						sb.append(7);
					} else {
						sb.append(i);
					}
				}
			}
			sb.append("\n");
			sb.append(GameMainLogic.getString(76));
			sb.append("：");
			sb.append(work.getSalary());
			sb.append("\n");
			sb.append(GameMainLogic.getString(77));
			sb.append("：");
			sb.append(work.getPrepaid());
			sb.append("\n");
			sb.append(GameMainLogic.getString(78));
			sb.append("：");
			sb.append(work.getPenalty());

			// Each requirement packs a property index in its low byte, printed as label string
			// index + 20, and the required value in the bits above; 0x0305 prints label 25 with
			// value 3.
			for (int i = 0; i < work.getRequires().length; i++) {
				sb.append("\n");
				sb.append(GameMainLogic
						.getString((work.getRequires()[i] & 0x00FF) + 20));
				sb.append("：");
				sb.append(work.getRequires()[i] >> 8);
			}

			gameText = new GameText();
			gameText.init(sb.toString(), LEFT_MARGIN, GameText.TXT_H + 13, 800
					- (LEFT_MARGIN << 1), 480 - GameText.TXT_H - 24);
			gameText.setTxtMode(0, 0, 0xffae00);
			gameText.initScrollBar(0, new Long(0xffa200), 8, 0, new Long(
					0xffa200), 8);

			// The icon module supplies the button image that draw places inside the tap area
			// handled on release.
			im = ImageModule.load("I_System.xmod");
			break;
		// Shop screens: type 1 reads the Lua global GAME_SHOP, type 9 SCENE_SHOP; both start with
		// the shop grid focused.
		case 1:
		case 9:
			focus = 1;
			cIndex = 0;
			if (uiType == 1) {
				t = (LuaTable) gl.getLuaState().getEnvironment()
						.rawget("GAME_SHOP");
			} else {
				t = (LuaTable) gl.getLuaState().getEnvironment()
						.rawget("SCENE_SHOP");
			}
			if (t != null) {
				shops = new Item[t.len()];
				for (int i = 1; i <= t.len(); i++) {
					// Each Lua entry is an item id, turned into an Item through Item.getItem.
					shops[i - 1] = Item.getItem((int) BaseLib.rawTonumber(
							t.rawget(i)).longValue());
				}
			}
			ICON_COL = 11;
			// The shop grid (from y 36) and the bag (from y 250) share the height: half each.
			ICON_ROW = (byte) ((480 - (GameText.TXT_H + 5) - 16) / (ICON_SIZE * 2));
			im = ImageModule.load("I_Icon.xmod");
			strInfo = null;
			// Preselects the first goods and wraps their effect text at width 800, the same as a
			// later tap on a shop cell does.
			item = shops[sIndex];
			if (item != null) {
				String str = item.getEffectInfo();
				if (str != null) {
					strInfo = GameText.getStrings(str, 800);
				}
			}
			break;
		// Item detail: only the icons are loaded; item and the scrolling effect text are set by
		// event() before and after init.
		case 61:
			im = ImageModule.load("I_Icon.xmod");
			break;
		case 4:
		default:
		}
	}

	/**
	 * Back closes the window; pointer presses record the touch, releases act as taps, drags
	 * scroll. The pointer coordinates come packed in key.
	 */
	@Override
	public void keyEventHandler(int key, int evt) {
		GameMainLogic gl = GameMainLogic.getInstance();
		switch (evt) {
		case GameKeyboard.KEY_PRESSED:
			int py;
			if (key == GameKeyboard.KEY_BACK) {
				// Closing the style screen with changes pending asks first; the tip's handler 108
				// then applies or drops the styles in event().
				if (uiType == 8) {
					// 当系统返回时，判断外观是否发生过改变
					for (int i = 8; i <= 15; i++) {
						if (styles[i - 8] != player.getCharacter().getStyle(i)) {
							gt = new GameTip(160, 160, GameMainLogic
									.getString(142), GameMainLogic.getString(2),
									GameMainLogic.getString(3), 0xF6FF00);
							gt.setHandler(108);
							add(gt);
							return;
						}
					}
				}
				close();
			}

			break;
		case GameKeyboard.POINTER_PRESSED:
			// x travels in the high 16 bits of key and y in the low 16 bits.
			int px = ((key >> 16) & 0xFFFF);
			py = key & 0xFFFF;
			touchY = py;
			switch (uiType) {
			// On the icon menu, row is taken from x and col from y; Java division truncates toward
			// zero, so x between 0 and 29 still falls into cell 0. For x 160, y 200 both give 1,
			// and sIndex = 1*3 + 1 = 4.
			case 0:
				int row, col;
				row = (px - 30) / 120;
				if (row < 3) {
					col = (py - 50) / 120;
					if (col < 3) {
						gl.getMusic().play(0);
						sIndex = (byte) (col * 3 + row);
						// Icons 0 to 5 open a nested GameSystem of type sIndex + 1; icon 7 saves,
						// after a confirmation tip with handler 100 when checkLoadGame() is true;
						// other indices do nothing here.
						switch (sIndex) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							gs = new GameSystem(sIndex + 1);
							gs.init();
							add(gs);
							break;
						case 7:
							if (gl.checkLoadGame()) {
								gt = new GameTip(160, 160, GameMainLogic
										.getString(12), GameMainLogic
										.getString(2), GameMainLogic
										.getString(3), 0xF6FF00);
								gt.setHandler(100);
							} else {
								gl.saveGame();
								gt = new GameTip(160, 160, GameMainLogic
										.getString(13), null, null, 0xF6FF00);
							}
							add(gt);
							break;
						}
					}
				}
				break;
			// All other screens pass the press to their text box so it can scroll.
			default:
				if (gameText != null) {
					gameText.keyEventHandler(key, evt);
				}
				break;
			}
			bTouched = true;
			break;
		case GameKeyboard.POINTER_RELEASED:
			if (bTouched) {
				px = ((key >> 16) & 0xFFFF);
				py = key & 0xFFFF;
				int index = 0;
				switch (uiType) {
				// Work list: rows of height 2*TXT_H + 10 start at TXT_H + 12; a second tap on a
				// row opens its details as type 41 for the work at sIndex, which still holds the
				// previous tap.
				case 4:
					int h = (GameText.TXT_H << 1) + 10;
					int y = GameText.TXT_H + 12;
					index = (py - y - 2) / h;
					if (index >= 0 && index < ICON_ROW) {
						if (dIndex + index == touchIndex) {
							gs = new GameSystem(41);
							gs.work = (Work) GameMainLogic.getInstance()
									.getWorks().elementAt(sIndex);
							gs.init();
							add(gs);
						}
						touchIndex = dIndex + index;
						sIndex = touchIndex;
					}

					break;
				case 41:
					// Taps at x ≥ 600 and y ≥ 360 hit the button drawn there; checkOrder's
					// non-zero result picks failure string 132 + ret, zero places the order and
					// shows string 132.
					if (px >= 600 && py >= 360) {
						int ret = player.checkOrder(work);
						StringBuffer sb = new StringBuffer();
						if (ret != 0) {
							sb.append(GameMainLogic.getString(133));
							sb.append("，");
							sb.append(GameMainLogic.getString(132 + ret));
						} else {
							sb.append(GameMainLogic.getString(132));
							player.order(work);
						}
						GameTip tip = new GameTip(160, 160, sb.toString(),
								null, null, 0xF6FF00);
						add(tip);
					}
					break;
				case 5:
					// Day list: rows of height TXT_H + 10 start at 2*TXT_H + 20, shifted by half
					// the padding; a second tap looks for plans on game day sIndex, resolves their
					// work by id and opens menu 6.
					h = GameText.TXT_H + 10;
					y = GameText.TXT_H * 2 + 20;
					index = (py - y - ((h - GameText.TXT_H) >> 1)) / h;
					if (index >= 0 && index < ICON_ROW) {
						if (dIndex + index == touchIndex) {
							long time = gl.getGameTimeInMillis() + sIndex
									* Constant.DAY_MILLIS;
							Plan plan;
							Work tmp;
							for (int i = 0; i < player.getPlans().size(); i++) {
								plan = (Plan) player.getPlans().elementAt(i);
								if (plan.getDatetime() == time) {
									for (int j = 0; j < gl.getWorks().size(); j++) {
										tmp = (Work) gl.getWorks().elementAt(j);
										if (tmp.getId() == plan.getWorkId()) {
											work = tmp;
											break;
										}
									}
									menu = new GameMenu(6);
									add(menu);
								}
							}
						}
						touchIndex = dIndex + index;
						sIndex = touchIndex;
					}

					break;
				case 3:
					// Actor list: the same row arithmetic with taller rows, bounded by the number
					// of actors; a second tap opens menu 5, whose values 11 to 18 start an
					// interaction in event().
					h = GameText.TXT_H + 20;
					y = GameText.TXT_H * 2 + 20;
					index = (py - y - ((h - GameText.TXT_H) >> 1))
							/ h;
					if (index >= 0 && dIndex + index < actors.size()) {
						if (dIndex + index == touchIndex) {
							menu = new GameMenu(5);
							add(menu);
						}
						touchIndex = dIndex + index;
						sIndex = touchIndex;
					}

					break;
				case 1:
				case 9:
					// Shop grid starts at y TXT_H + 16, bag grid at 250, both at x 8; cell index =
					// column + row * ICON_COL, relative to the first visible slot.
					if (8 <= px && px <= 8 + ICON_COL * ICON_SIZE) {
						int shopY = GameText.TXT_H + 16;
						int bagY = 250;
						// With ICON_SIZE 65, x 150 gives column (150-8)/65 = 2 and a y 70 px into
						// the grid gives row 1, so index 2 + 11 = 13.
						if (shopY <= py && py <= shopY + ICON_ROW * ICON_SIZE) {
							// 商品栏
							index = ((px - 8) / ICON_SIZE)
									+ (((py - shopY) / ICON_SIZE) * ICON_COL);
							// past the last goods there is no cell
							if (shops.length <= dShopIndex + index) {
								return;
							}
							// A second tap on the same goods while the shop has focus opens the
							// buy menu 3.
							if (focus == 1
									&& dShopIndex + index == touchIndex) {
								if (shops == null || shops.length <= sIndex) {
									return;
								}
								item = shops[sIndex];
								if (item != null) {
									menu = new GameMenu(3);
									add(menu);
								}
							}

							focus = 1;
							touchIndex = dShopIndex + index;
							sIndex = touchIndex;
							item = shops[sIndex];
							// As in init: an item without effects shows no effect lines.
							strInfo = null;
							if (item != null) {
								String str = item.getEffectInfo();
								if (str != null) {
									strInfo = GameText.getStrings(str, 800);
								}
							}

						} else if (bagY <= py
								&& py <= bagY + ICON_ROW * ICON_SIZE) {
							// 背包
							index = ((px - 8) / ICON_SIZE)
									+ (((py - bagY) / ICON_SIZE) * ICON_COL);
							// A second tap on the same bag slot while the bag has focus opens the
							// sell menu 4 for the item in that slot.
							if (focus == 0 && dIndex + index == touchIndex) {
								item = player.getBag()[sIndex];
								if (item != null) {
									menu = new GameMenu(4);
									add(menu);
								}
							}
							focus = 0;

							touchIndex = dIndex + index;
							sIndex = touchIndex;
						}
					}
					break;
				case 6:
					// The bag is drawn below the player panel, at TXT_H + playerH + 17 (see draw).
					if (py < GameText.TXT_H + playerH + 17) {
						// The four equipment slots form a 2x2 grid from x ICON_SIZE/2 and y TXT_H
						// + 18 with a pitch of ICON_SIZE + 5; index = column*2 + row, matching
						// draw, so column 1, row 0 is slot 2.
						y = GameText.TXT_H + 18;
						int x = ICON_SIZE >> 1;
						if (px - x > 0 && py - y > 0) {
							index = (((px - x) / (ICON_SIZE + 5)) * 2)
									+ ((py - y) / (ICON_SIZE + 5));
							if (index <= 3) {
								if (focus == 1 && index == touchIndex) {
									item = player.getEquips()[sIndex];
									if (item == null) {
										return;
									}
									// A second tap on a filled equipment slot opens a menu for
									// that item's class, flagged as equipped.
									menu = new GameMenu(item.getItemclass(),
											true);
									add(menu);
								}
								focus = 1;

								touchIndex = index;
								sIndex = touchIndex;
							} else {
								return;
							}
						}
					} else {
						// In the bag, with no move pending a second tap opens the item's class
						// menu; with a move pending, the item from cIndex goes into the tapped
						// slot only if that slot is empty, and the pending move ends either way.
						int bagY = GameText.TXT_H + playerH + 17;
						if (8 <= px && px <= 8 + ICON_COL * ICON_SIZE) {
							if (bagY <= py && py <= bagY + ICON_ROW * ICON_SIZE) {
								// 背包
								index = ((px - 8) / ICON_SIZE)
										+ (((py - bagY) / ICON_SIZE) * ICON_COL);
								if (focus == 0) {
									if (cIndex == -1) {
										if (dIndex + index == touchIndex) {
											item = player.getBag()[sIndex];
											if (item == null) {
												return;
											}
											menu = new GameMenu(item.getItemclass(), false);
											add(menu);
										}
									} else {
										sIndex = dIndex + index;
										if (player.getBag()[sIndex] == null) {
											player.getBag()[sIndex] = player
													.getBag()[cIndex];
											player.getBag()[cIndex] = null;
										}
										cIndex = -1;
									}
								}
								focus = 0;

								touchIndex = dIndex + index;
								sIndex = touchIndex;
							}
						}
					}
					break;
				default:
					break;
				}
			}
			bTouched = false;
			break;
		case GameKeyboard.POINTER_DRAGGED:
			py = key & 0xFFFF;
			switch (uiType) {
			case 1:
			case 9:
				// On shop screens a drag that starts above y 240 scrolls the shop, otherwise the
				// bag; each 40 px step moves one row of ICON_COL slots.
				if (touchY < 240) {
					// Moving back stops at 0; moving forward stops once the visible rows reach the
					// last row: with 30 goods, 11 columns and 2 visible rows there are (30+10)/11
					// = 3 rows, so only row 0 can advance.
					if (py - touchY > 40) {
						/* 当手指向下滑动时 */
						if (dShopIndex > ICON_COL) {
							dShopIndex -= ICON_COL;
						} else {
							dShopIndex = 0;
						}
						// Resetting touchY means the next scroll needs another 40 px, and clearing
						// bTouched keeps the release from acting as a tap.
						touchY = py;
						bTouched = false;
					} else if (touchY - py > 40) {
						/* 当手指向上滑动时 */
						if ((dShopIndex / ICON_COL + ICON_ROW) < ((shops.length + (ICON_COL - 1)) / ICON_COL)) {
							dShopIndex += ICON_COL;
						}
						touchY = py;
						bTouched = false;
					}
				} else {
					if (py - touchY > 40) {
						/* 当手指向下滑动时 */
						if (dIndex > ICON_COL) {
							dIndex -= ICON_COL;
						} else {
							dIndex = 0;
						}
						touchY = py;
						bTouched = false;
					} else if (touchY - py > 40) {
						/* 当手指向上滑动时 */
						if ((dIndex / ICON_COL + ICON_ROW) < ((gl.getPlayer()
								.getBag().length + (ICON_COL - 1)) / ICON_COL)) {
							dIndex += ICON_COL;
						}
						touchY = py;
						bTouched = false;
					}
				}
				break;
			// Lists scroll by one row per 50 px of drag and stop when the last entry is visible.
			case 3:
				if (py - touchY > 50) {
					/* 当手指向下滑动时 */
					if (dIndex > 0) {
						dIndex--;
					}
					touchY = py;
					bTouched = false;
				} else if (touchY - py > 50) {
					/* 当手指向上滑动时 */
					if (dIndex + ICON_ROW < actors.size()) {
						dIndex++;
					}
					touchY = py;
					bTouched = false;
				}
				break;
			case 4:
				if (py - touchY > 50) {
					/* 当手指向下滑动时 */
					if (dIndex > 0) {
						dIndex--;
					}
					touchY = py;
					bTouched = false;
				} else if (touchY - py > 50) {
					/* 当手指向上滑动时 */
					if (dIndex + ICON_ROW < gl.getWorks().size()) {
						dIndex++;
					}
					touchY = py;
					bTouched = false;
				}
				break;
			// The day list always has 30 rows, so its bound is fixed rather than taken from a
			// collection.
			case 5:
				if (py - touchY > 50) {
					/* 当手指向下滑动时 */
					if (dIndex > 0) {
						dIndex--;
					}
					touchY = py;
					bTouched = false;
				} else if (touchY - py > 50) {
					/* 当手指向上滑动时 */
					if (dIndex + ICON_ROW < 30) {
						dIndex++;
					}
					touchY = py;
					bTouched = false;
				}
				break;
			// The equipment screen only scrolls the bag, and only for drags that start below y
			// 240.
			case 6:
				if (touchY > 240) {
					if (py - touchY > 40) {
						/* 当手指向下滑动时 */
						if (dIndex > ICON_COL) {
							dIndex -= ICON_COL;
						} else {
							dIndex = 0;
						}
						touchY = py;
						bTouched = false;
					} else if (touchY - py > 40) {
						/* 当手指向上滑动时 */
						if ((dIndex / ICON_COL + ICON_ROW) < ((gl.getPlayer()
								.getBag().length + (ICON_COL - 1)) / ICON_COL)) {
							dIndex += ICON_COL;
						}
						touchY = py;
						bTouched = false;
					}
				}
				break;
			// Other screens let their text box handle the drag.
			default:
				if (gameText != null) {
					gameText.keyEventHandler(key, evt);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Paints the background first, then the screen for uiType; lists recompute ICON_ROW here, so
	 * it is set once the first frame has been drawn.
	 */
	@Override
	public void draw(ICanvas g) {
		if (background != null) {
			g.drawImage(background.getBitmap(), 0, 0, 0);
		}

		switch (uiType) {
		case 2:
			GameText.drawString(g, GameMainLogic.getString(49), 400, 4,
					271575093805261L, 1);
			if (gameText != null) {
				gameText.draw(g);
			}
			drawBack(g);

			drawOKCancel(g, null, GameMainLogic.getString(4));

			break;
		case 4:
			GameText.drawString(g, GameMainLogic.getString(51), 400, 4,
					271575093805261L, 1);
			int h = (GameText.TXT_H << 1) + 10;
			int y = GameText.TXT_H + 12;

			// Rows fitting below the title: (480 - y - 10) / h, recomputed each frame.
			ICON_ROW = (byte) ((480 - y - 10) / h);
			if (sIndex - dIndex >= 0 && sIndex - dIndex < ICON_ROW) {
				g.setColor(0xFF8A1A);
				g.fillRoundRect(8, y + (sIndex - dIndex) * h, 800 - 8 - 18, h,
						8, 8);
			}
			Vector works = GameMainLogic.getInstance().getWorks();
			int rows = works.size();
			for (int i = 0; i < works.size(); i++) {
				if (i >= dIndex) {
					if (i - dIndex < ICON_ROW) {
						// Assigns the work field for every visible row, so after drawing it holds
						// the last work drawn.
						work = (Work) works.elementAt(i);
						GameText.drawString(g, work.getName(), 15,
								(i - dIndex) * h + y + 2, 0x60FF00,
								4);
						GameText.drawString(g, work.getJob(), 15,
								(i - dIndex) * h + y + GameText.TXT_H + 2,
								0x60FF00, 4);
						// Any non-zero status adds label string 65 right-aligned on the row's
						// second line.
						if (work.getStatus() != 0) {
							GameText.drawString(g, GameMainLogic.getString(65),
									800 - 20, (i - dIndex) * h + y
											+ GameText.TXT_H + 2, 0x60FF00,
									8);

						}
					} else {
						break;
					}
				}
			}
			// Pages round up: 10 works with 4 visible rows give 3 pages, and marks = 10 - 4 = 6
			// scroll positions past the first.
			int pages = rows / ICON_ROW;
			if (rows % ICON_ROW != 0) {
				pages++;
			}
			int marks = rows - ICON_ROW;
			if (pages > 1) {
				drawScollbar(g, 800 - 18, y, 8, ICON_ROW * h - (h >> 1), pages,
						marks, dIndex);
			}
			drawBack(g);

			drawOKCancel(g, GameMainLogic.getString(2), GameMainLogic
					.getString(4));

			break;
		case 3:
			h = GameText.TXT_H + 20;
			int w = 796;

			// The separator is made of 8 px pieces: 796 >> 3 = 99 pieces from x 2, plus one at 790
			// to close the end.
			int count = w >> 3;
			int i;
			for (i = 0; i < count; i++) {
				sysAni.draw(g, (i << 3) + 2, GameText.TXT_H * 2 + 12,
						line_act[0], line_frame, 0, false);
			}
			sysAni.draw(g, 790, GameText.TXT_H * 2 + 12,
					line_act[0], line_frame, 0, false);
			drawBack(g);
			GameText.drawString(g, GameMainLogic.getString(50), 400, 4,
					271575093805261L, 1);
			y = GameText.TXT_H + 12;
			GameText.drawString(g, GameMainLogic.getString(15), 15, y,
					271575085678847L, 4);
			GameText.drawString(g, GameMainLogic.getString(66), 800 - 20, y,
					271575085678847L, 8);
			y += GameText.TXT_H + 8;

			// Fits the actor rows between the column headers and the bottom margin.
			ICON_ROW = (byte) ((480 - y - GameText.TXT_H - 10) / h);
			if (sIndex - dIndex >= 0 && sIndex - dIndex < ICON_ROW) {
				g.setColor(0x1aa9ff);
				g.fillRoundRect(8, y + (sIndex - dIndex) * h, 800 - 8 - 18, h,
						8, 8);
			}
			rows = actors.size();
			for (i = 0; i < actors.size(); i++) {
				if (i >= dIndex) {
					if (i - dIndex < ICON_ROW) {
						GameCharacter actor = (GameCharacter) actors.elementAt(i);
						GameText.drawString(g, actor.getName(), 15, (i
								- dIndex)
								* h
								+ y
								+ ((h - GameText.TXT_H) >> 1), 0xFFFC00,
								4);
						// The right column shows the actor's friendliness, right-aligned at x 780.
						GameText.drawString(g, String.valueOf(actor
								.getFriendliness()),
								800 - 20,
								(i - dIndex) * h + y + ((h - GameText.TXT_H) >> 1),
								0xFFFC00, 8);
					} else {
						break;
					}
				}
			}
			pages = rows / ICON_ROW;
			if (rows % ICON_ROW != 0) {
				pages++;
			}
			marks = rows - ICON_ROW;
			if (pages > 1) {
				drawScollbar(g, 800 - 18, y, 8, ICON_ROW * h - (h >> 1), pages,
						marks, dIndex);
			}

			drawOKCancel(g, GameMainLogic.getString(2), GameMainLogic
					.getString(4));

			break;
		case 1:
		case 9:
			w = 796;

			count = w >> 3;
			for (i = 0; i < count; i++) {
				sysAni.draw(g, (i << 3) + 2, 240, line_act[0], line_frame,
						0, false);
			}
			sysAni.draw(g, 790, 240, line_act[0], line_frame,
					0, false);
			drawBack(g);
			GameText.drawString(g, GameMainLogic.getString(48), 400, 4,
					271575093805261L, 1);
			// The grid that has focus is drawn last, so its highlight and name bubble appear above
			// the other grid.
			if (focus == 1) {
				drawBag(g, 8, 250, -1, 0);
				drawShop(g, 8, GameText.TXT_H + 16, shops, 1);
			} else {
				drawShop(g, 8, GameText.TXT_H + 16, shops, 1);
				drawBag(g, 8, 250, -1, 0);
			}

			drawOKCancel(g, null, GameMainLogic.getString(4));

			break;
		case 41:
			GameText.drawString(g, GameMainLogic.getString(49), 400, 4,
					271575093805261L, 1);
			if (gameText != null) {
				gameText.draw(g);
			}
			drawBack(g);
			// The button image lies inside the x ≥ 600, y ≥ 360 area that the release handler
			// treats as the order button.
			im.draw(g, 347 * 2, 187 * 2, 34, 0);

			drawOKCancel(g, GameMainLogic.getString(79), GameMainLogic
					.getString(4));

			break;
		// Day list: row i stands for game time plus i days and shows the plan on that exact
		// timestamp, if any.
		case 5:
			h = GameText.TXT_H + 10;
			w = 796;

			count = w >> 3;
			for (i = 0; i < count; i++) {
				sysAni.draw(g, (i << 3) + 2, GameText.TXT_H * 2 + 12,
						line_act[0], line_frame, 0, false);
			}
			sysAni.draw(g, 790, GameText.TXT_H * 2 + 12,
					line_act[0], line_frame, 0, false);
			drawBack(g);
			GameText.drawString(g, GameMainLogic.getString(52), 400, 4,
					271575093805261L, 1);
			y = GameText.TXT_H + 12;
			GameText.drawString(g, GameMainLogic.getString(83), 15, y,
					271575085678847L, 4);
			GameText.drawString(g, GameMainLogic.getString(84), 800 - 20, y,
					271575085678847L, 8);
			y += GameText.TXT_H + 8;

			ICON_ROW = (byte) ((480 - y - 10) / h);
			if (sIndex - dIndex >= 0 && sIndex - dIndex < ICON_ROW) {
				g.setColor(0xFFD300);
				g.fillRoundRect(8, y + (sIndex - dIndex) * h, 800 - 8 - 18, h,
						8, 8);
			}
			long time;
			rows = 30;
			GameMainLogic gl = GameMainLogic.getInstance();
			for (i = 0; i < 30; i++) {
				if (i >= dIndex) {
					if (i - dIndex < ICON_ROW) {
						// A plan matches only when its datetime equals this value exactly, so
						// plans must sit on the same day-aligned timestamps as
						// getGameTimeInMillis().
						time = gl.getGameTimeInMillis() + i * Constant.DAY_MILLIS;
						int workType = 0;
						Plan plan;
						for (int j = 0; j < player.getPlans().size(); j++) {
							plan = (Plan) player.getPlans().elementAt(j);
							if (plan.getDatetime() == time) {
								workType = plan.getWorkType();
								break;
							}
						}
						date.setTime(time);
						calendar.setTime(date);
						StringBuffer sb = new StringBuffer();
						// Month and day are padded to two digits, so March 7 prints "03/07".
						int month = calendar.get(Calendar.MONTH) + 1;
						if (month < 10) {
							sb.append("0");
						}
						sb.append(month);
						sb.append("/");
						int day = calendar.get(Calendar.DAY_OF_MONTH);
						if (day < 10) {
							sb.append("0");
						}
						sb.append(day);
						sb.append("  ");
						// Calendar.DAY_OF_WEEK runs 1 to 7, so the weekday label is one of strings
						// 57 to 63.
						sb.append(GameMainLogic.getString(56 + calendar
								.get(Calendar.DAY_OF_WEEK)));

						GameText.drawString(g, sb.toString(), 15, (i
								- dIndex)
								* h
								+ y
								+ ((h - GameText.TXT_H) >> 1), 0x006AFF,
								4);
						// The label comes from the Lua table WORK_TYPE indexed by the plan's type;
						// days without a plan show string 114.
						if (workType != 0) {
							LuaTable t = (LuaTable) gl.getLuaState()
									.getEnvironment().rawget(
											"WORK_TYPE");
							GameText.drawString(g, BaseLib.rawTostring(t
									.rawget(workType)), 800 - 20, (i - dIndex)
									* h + y + ((h - GameText.TXT_H) >> 1),
									0x006AFF, 8);
						} else {
							GameText.drawString(g, GameMainLogic
									.getString(114), 800 - 20,
									(i - dIndex) * h + y
											+ ((h - GameText.TXT_H) >> 1),
									0xFFFC00, 8);
						}
					} else {
						break;
					}
				}
			}
			pages = rows / ICON_ROW;
			if (rows % ICON_ROW != 0) {
				pages++;
			}
			marks = rows - ICON_ROW;
			if (pages > 1) {
				drawScollbar(g, 800 - 18, y, 8, ICON_ROW * h - (h >> 1), pages,
						marks, dIndex);
			}

			drawOKCancel(g, GameMainLogic.getString(2), GameMainLogic
					.getString(4));

			break;
		case 61:
			drawBack(g);
			GameText.drawString(g, GameMainLogic.getString(53), 400, 4,
					271575093805261L, 1);
			if (item != null) {
				int x = 10;
				y = GameText.TXT_H + 14;
				im.draw(g, x, y, item.getIconId(), 0);
				g.setColor(0x1800ff);
				g.drawString(item.getName(), ICON_SIZE + 12, y + 2, 0);
				// super.draw paints the added components, here the effect text box attached by
				// event() when it opened this detail.
				super.draw(g);
			}

			drawOKCancel(g, null, GameMainLogic.getString(4));

			break;
		case 6:
			w = 796;
			count = w >> 3;
			for (i = 0; i < count; i++) {
				sysAni.draw(g, (i << 3) + 2, GameText.TXT_H + 5 + playerH,
						line_act[0], line_frame, 0, false);
			}
			sysAni.draw(g, 790, GameText.TXT_H + 5 + playerH,
					line_act[0], line_frame, 0, false);
			drawBack(g);

			GameText.drawString(g, GameMainLogic.getString(53), 400, 4,
					271575093805261L, 1);

			// Width of the property column, sized for label 20 plus the widest value pair "99999
			// +99999", with 8 px padding.
			int strW = GameText.SMALL_FONT.stringWidth(GameMainLogic
					.getString(20)
					+ "99999 +99999") + 8;
			int x = ((800 - strW - 8) >> 1) + 8;
			for (i = 0; i < 4; i++) {
				// Slot i sits in row i % 2 and moves one column right once i reaches 2, the same
				// layout the release handler decodes.
				y = GameText.TXT_H + 18 + (ICON_SIZE + 5) * (i % 2);
				x = ICON_SIZE >> 1;
				if (i >= 2) {
					x += ICON_SIZE + 5;
				}
				g.setColor(0xe19f00);
				g.fillTransparentRect(x, y, ICON_SIZE, ICON_SIZE, 0xe19f00, 50);
				Item tmpItem = player.getEquips()[i];
				if (tmpItem != null) {
					im.draw(g, x + 1, y + 1, tmpItem.getIconId(), 0);
				}
				g.setColor(0xb37b24);
				g.drawRect(x, y, ICON_SIZE, ICON_SIZE);
				if (focus == 1 && sIndex == i) {
					drawSelectedIcon(g, x, y, false);
				}
			}
			// Clips the scrolling property text to a box to the right of the slots, positioned
			// from the x left by the loop.
			g.setClip(ICON_SIZE * 2 + x, GameText.TXT_H + 13, strW, playerH - 10);
			long color = 0x2a1508;
			// The value each drawString call returns is passed to the next call as its colour.
			for (i = 0; i < strInfo.length; i++) {
				color = GameText.drawString(g, strInfo[i], x + ICON_SIZE * 2,
						GameText.TXT_H * (i + 1) + 13 - offY, color, 0);
			}
			// The text climbs 2 px per frame; after passing its full height it restarts at 10 -
			// playerH, so it comes back in from below the box.
			offY += 2;
			if (offY >= GameText.TXT_H * strInfo.length) {
				offY = (short) (10 - playerH);
			}
			g.restore();

			drawBag(g, 8, GameText.TXT_H + playerH + 17, -1, 0);

			drawOKCancel(g, GameMainLogic.getString(2), GameMainLogic
					.getString(4));

			break;
		case 0: {

			// The player character is advanced and drawn at (600, 480) each frame, before the
			// icons.
			GameCharacter actor = player.getCharacter();
			actor.tick();
			actor.getAni().draw(g, 600, 480, actor.getActId(),
					actor.getFrame(), 0, true);
			for (i = 0; i < aniActFrame.length; i++) {
				int act;
				// The selected icon plays its selected action from bits 16-23, all others their
				// normal action from bits 24-31.
				if (dIndex + i == sIndex) {
					act = (aniActFrame[dIndex + i] >> 16) & 0xFF;
				} else {
					act = (aniActFrame[dIndex + i] >> 24) & 0xFF;
				}
				frame = iconAni.nextFrame(act, aniActFrame[dIndex + i]
						& 0xFFFF);
				// Icons go on a 3-wide grid with pitch ICON_ANI_WIDTH from (90, 110); the last
				// entry is drawn one column to the right of its index.
				if (i != aniActFrame.length - 1) {
					iconAni.draw(g, (i % 3) * ICON_ANI_WIDTH + 90, (i / 3)
							* ICON_ANI_WIDTH + 110, act, frame, 0,
							false);
				} else {
					iconAni.draw(g, ((i % 3) + 1) * ICON_ANI_WIDTH + 90,
							(i / 3) * ICON_ANI_WIDTH + 110, act, frame,
							0, false);
				}
				// Keeps both actions and writes the new frame back into the low 16 bits for the
				// next frame.
				aniActFrame[dIndex + i] = (aniActFrame[dIndex + i] & 0xFFFF0000)
						| frame;
			}
			drawOKCancel(g, GameMainLogic.getString(2), GameMainLogic
					.getString(4));
		}
			break;

		}

	}

	public static void drawOKCancel(ICanvas g, String ok, String cancel) {
	}

	/**
	 * Draws the visible page of goods from dShopIndex, then the highlight and name bubble when the
	 * shop has focus, then a row-based scrollbar.
	 */
	private void drawShop(ICanvas g, int x, int y, Item[] items, int type) {
		if (items == null || items.length == 0) {
			return;
		}
		int tempX;
		int tempY;
		// Slots past the end of items are skipped, so a partly filled last page leaves blank
		// space.
		for (int i = 0; i < ICON_ROW * ICON_COL; i++) {
			if (dShopIndex + i < items.length) {
				tempX = x + (i % ICON_COL) * ICON_SIZE;
				tempY = y + (i / ICON_COL) * ICON_SIZE;
				g.setColor(0x1988a9);
				g.fillTransparentRect(tempX, tempY, ICON_SIZE, ICON_SIZE,
						0x96e1, 50);

				Item tmpItem = items[dShopIndex + i];
				if (tmpItem != null) {
					im.draw(g, tempX + 1, tempY + 1, tmpItem.getIconId(), 0);
				}
				g.setColor(0x82ecff);
				g.drawRect(tempX, tempY, ICON_SIZE, ICON_SIZE);
			}
		}

		// The highlight only appears when the selected slot lies on the visible page.
		if (sIndex - dShopIndex >= 0 && sIndex - dShopIndex < ICON_ROW * ICON_COL) {
			tempX = x + ((sIndex - dShopIndex) % ICON_COL) * ICON_SIZE;
			tempY = y + ((sIndex - dShopIndex) / ICON_COL) * ICON_SIZE;
			if (focus == 1) {
				drawSelectedIcon(g, tempX, tempY, false);
				// 画详细名字
				Item tmpItem = items[sIndex];
				if (tmpItem != null) {
					drawItemName(tmpItem, g, tempX, tempY, type);
				}
			}
		}

		// With 30 goods, 11 columns and 2 rows: pages = 30/22 = 1, plus 1 for the remainder = 2;
		// marks = 30/11 - 2 = 0, plus 1 = 1, the total rows minus the visible rows.
		int pages = items.length / (ICON_COL * ICON_ROW);
		if (items.length % (ICON_COL * ICON_ROW) != 0) {
			pages++;
		}
		int marks = items.length / ICON_COL - ICON_ROW;
		if (items.length % ICON_COL != 0) {
			marks++;
		}
		if (pages > 1) {
			drawScollbar(g, 482 + 300, y, 8, ICON_ROW * ICON_SIZE, pages,
					marks, dShopIndex / ICON_COL);
		}
	}

	/**
	 * Draws the player's bag like drawShop; itemclass -1 shows every item, any other value shows
	 * only items of that class.
	 */
	private void drawBag(ICanvas g, int x, int y, int itemclass, int type) {
		int tempX;
		int tempY;
		for (int i = 0; i < ICON_ROW * ICON_COL; i++) {
			if (dIndex + i < player.getBag().length) {
				tempX = x + (i % ICON_COL) * ICON_SIZE;
				tempY = y + (i / ICON_COL) * ICON_SIZE;
				g.setColor(0x96e1);
				g.fillTransparentRect(tempX, tempY, ICON_SIZE, ICON_SIZE,
						0x96e1, 50);

				Item tmpItem = player.getBag()[dIndex + i];
				if (tmpItem != null
						&& (itemclass == -1 || (itemclass != -1 && tmpItem
								.getItemclass() == itemclass))) {
					im.draw(g, tempX + 1, tempY + 1, tmpItem.getIconId(), 0);
					// Stackable items show their count as up to two digits, frames 0 to 9 of
					// I_System.xmod: 23 draws 2 and 3, and 7 draws only 7 because a zero tens
					// digit is left out.
					if (tmpItem.getStack() > 1) {
						ImageModule imSys = ImageModule
								.load("I_System.xmod");
						int number = tmpItem.getCount() / 10;
						if (number != 0) {
							imSys.draw(g, tempX + 6, tempY + 11, number, 0);
						}
						number = tmpItem.getCount() % 10;
						imSys.draw(g, tempX + 11, tempY + 11, number, 0);
					}
				}
				g.setColor(0x82ecff);
				g.drawRect(tempX, tempY, ICON_SIZE, ICON_SIZE);
			}
		}
		if (sIndex - dIndex >= 0 && sIndex - dIndex < ICON_ROW * ICON_COL) {
			tempX = x + ((sIndex - dIndex) % ICON_COL) * ICON_SIZE;
			tempY = y + ((sIndex - dIndex) / ICON_COL) * ICON_SIZE;
			if (focus == 0) {
				drawSelectedIcon(g, tempX, tempY, false);
				// 画详细名字
				Item tmpItem = player.getBag()[sIndex];
				if (tmpItem != null
						&& (itemclass == -1 || (itemclass != -1 && tmpItem
								.getItemclass() == itemclass))) {
					drawItemName(tmpItem, g, tempX, tempY, type);
				}
			}
		}
		// On the equipment screen the source slot of a pending move blinks when it is visible.
		if (uiType == 6 && cIndex != -1 && cIndex >= dIndex
				&& cIndex - dIndex < ICON_COL * ICON_ROW) {
			drawSelectedIcon(g, ((cIndex - dIndex) % ICON_COL * ICON_SIZE) + x,
					(((cIndex - dIndex) / ICON_COL) * ICON_SIZE) + y, true);
		}

		// Page and scroll mark counts work as in drawShop, but for the bag length and dIndex.
		int pages = player.getBag().length / (ICON_COL * ICON_ROW);
		if (player.getBag().length % (ICON_COL * ICON_ROW) != 0) {
			pages++;
		}
		int marks = player.getBag().length / ICON_COL - ICON_ROW;
		if (player.getBag().length % ICON_COL != 0) {
			marks++;
		}
		if (pages > 1) {
			drawScollbar(g, 482 + 300, y, 8, ICON_ROW * ICON_SIZE, pages,
					marks, dIndex / ICON_COL);
		}
	}

	/**
	 * Advances the corner and edge animations once per call, then draws the window frame; other
	 * draws use line_frame before calling this, so their separators use the previous frame.
	 */
	private void drawBack(ICanvas g) {
		cornor_frame = sysAni.nextFrame(cornor_act[0], cornor_frame);
		line_frame = sysAni.nextFrame(line_act[0], line_frame);
		int w = 800 - 20;
		// Top and bottom edges: 780 >> 3 = 97 pieces from x 10, plus an end piece at 782.
		int count = w >> 3;
		int i;
		for (i = 0; i < count; i++) {
			sysAni.draw(g, (i << 3) + 10, GameText.TXT_H + 5, line_act[0],
					line_frame, 0, false);
			sysAni.draw(g, (i << 3) + 10, 480 - 5, line_act[1], line_frame,
					0, false);
		}
		sysAni.draw(g, 782, GameText.TXT_H + 5, line_act[0],
				line_frame, 0, false);
		sysAni.draw(g, 782, 480 - 5, line_act[1], line_frame,
				0, false);

		// Side edges run from TXT_H + 13 down over 480 - TXT_H - 26 px, then get an end piece
		// each.
		int h = 480 - GameText.TXT_H - 26;
		count = h >> 3;
		for (i = 0; i < count; i++) {
			sysAni.draw(g, 2, (i << 3) + (GameText.TXT_H + 13), line_act[2],
					line_frame, 0, false);
			sysAni.draw(g, 800 - 2, (i << 3) + (GameText.TXT_H + 13),
					line_act[3], line_frame, 0, false);
		}
		sysAni.draw(g, 2, 480 - GameText.TXT_H - 21, line_act[2], line_frame,
				0, false);
		sysAni.draw(g, 800 - 2, 459, line_act[3],
				line_frame, 0, false);

		// Corners are drawn last so they cover the ends of the edges.
		sysAni.draw(g, 2, GameText.TXT_H + 5, cornor_act[0], cornor_frame,
				0, false);
		sysAni.draw(g, 800 - 2, GameText.TXT_H + 5, cornor_act[1], cornor_frame,
				0, false);
		sysAni.draw(g, 2, 480 - 5, cornor_act[2], cornor_frame, 0,
				false);
		sysAni.draw(g, 800 - 2, 480 - 5, cornor_act[3], cornor_frame,
				0, false);
	}

	/**
	 * The thumb is height/pages tall and moves (height - thumb)/mark per position; the last
	 * position is pinned to the bottom because integer division would leave a gap there.
	 */
	private void drawScollbar(ICanvas g, int x, int y, int width, int height,
			int pages, int mark, int startIndex) {
		int y_s = y;
		int mark_e_h = height / pages;

		// With height 200 and 3 pages the thumb is 66 and a step is 134/4 = 33 for 4 marks;
		// position 3 sits at 99 and position 4 is pinned to 134, not 132.
		if (startIndex == mark) {
			y_s += height - mark_e_h;
		} else {
			y_s += ((height - mark_e_h) / mark) * startIndex;
		}

		g.setColor(0xc1ff);
		g.fillRect(x, y_s, width, mark_e_h);
		g.drawRect(x, y, width, height);
	}

	/**
	 * Builds the 20 property lines for the equipment screen, each with label string 20 + i and the
	 * character's current value.
	 */
	private void getShowInfo(Item item) {
		Item equip = null;
		// Only items of class 1 are compared, against what is currently equipped in the same
		// position.
		if (item != null && item.getItemclass() == 1) {
			equip = player.getEquips()[item.getEquipPos()];
		}
		StringBuffer sbInfo = new StringBuffer();
		int value;
		for (int i = 0; i <= 19; i++) {
			sbInfo.append("\n\\c00000000fffa");
			sbInfo.append(GameMainLogic.getString(i + 20 + 0));
			sbInfo.append(" ");
			sbInfo.append(player.getCharacter().getProp(
					i));
			// Appends the change if the item were equipped: a new effect of 5 over an equipped 3
			// shows "+2"; 1 over 4 shows "-3", the sign coming from the number itself; zero adds
			// nothing.
			if (item != null && item.getItemclass() == 1) {
				value = item.getEffect(i);
				if (equip != null) {
					value -= equip.getEffect(i);
				}
				if (value > 0) {
					sbInfo.append("\\c000000fffc00");
					sbInfo.append("+");
					sbInfo.append(value);
				} else if (value < 0) {
					sbInfo.append("\\c000000ffae00");
					sbInfo.append(value);
				}
			}

		}
		// Wraps at the same width draw uses for this column, minus its padding.
		int strW = GameText.SMALL_FONT.stringWidth(GameMainLogic
				.getString(20)
				+ "99999 +99999");
		strInfo = GameText.getStrings(sbInfo.toString(), strW);
	}

	/**
	 * Acts on results from children: window closes from the nested GameSystem, and return values
	 * from menu and gt, read from the high and low halves of data.
	 */
	@Override
	public void event(int evt, Object form, Object data) {
		// super.event runs first, before this window reacts.
		super.event(evt, form, data);
		switch (evt) {
		// When a nested actor list closes after one of its menus returned a non-zero value, this
		// window closes too.
		case EVT_WIN:
			if (form == gs) {
				if (gs.uiType == 3 && gs.operate != 0) {
					if (((Integer) data).intValue() == WIN_CLOSE) {
						close();
					}
				}
			}
			break;
		case Constant.EVT_RETURN_VALUE:
			if (form == menu) {
				operate = (byte) ((Integer) data).intValue();
				switch (operate) {
				// 1 equips item: anything already in that equipment position gets offload(sIndex)
				// before item.equiped().
				case 1:
					if (item != null) {
						Item equip = player.getEquips()[item.getEquipPos()];
						if (equip != null) {
							equip.offload(sIndex);
						}
						item.equiped();
					}
					break;
				// 2 unequips into the first empty bag slot; if there is none, tip 131 is shown and
				// nothing moves.
				case 2:
					if (item != null) {
						int empty = -1;
						for (int i = 0; i < player.getBag().length; i++) {
							if (player.getBag()[i] == null) {
								empty = i;
								break;
							}
						}
						if (empty == -1) {
							// 背包已满的提示
							GameTip tip = new GameTip(160, 160, GameMainLogic
									.getString(131), null, null, 0xF6FF00);
							add(tip);
							break;
						}
						item.offload(empty);
					} else {
						return;
					}
					break;
				// 3 uses the item; tip 6 reports success and tip 7 failure.
				case 3:
					if (item != null) {
						GameTip tip;
						if (item.use()) {
							tip = new GameTip(160, 160, GameMainLogic
									.getString(6), null, null, 0xF6FF00);
						} else {
							tip = new GameTip(160, 160, GameMainLogic
									.getString(7), null, null, 0xF6FF00);
						}
						add(tip);
					}
					break;
				// 4 marks the selected bag slot as the source of a move, finished by a later tap
				// on the equipment screen.
				case 4:
					cIndex = sIndex;
					break;
				// 5 sorts the bag: the first pass empties it into a list where each item goes
				// after the last item with the same id, keeping duplicates together.
				case 5:
					int len = player.getBag().length;
					Vector items = new Vector(len);
					boolean added;
					Vector s;
					for (int i = 0; i < len; i++) {
						if (player.getBag()[i] != null) {
							added = false;
							if (!items.isEmpty()) {
								for (int j = items.size() - 1; j >= 0; j--) {
									if (((Item) items.elementAt(j))
											.getItemId() == player.getBag()[i]
											.getItemId()) {
										items.insertElementAt(player.getBag()[i],
												j + 1);
										added = true;
										break;
									}
								}
								if (!added) {
									items.addElement(player.getBag()[i]);
								}
							} else {
								items.addElement(player.getBag()[i]);
							}
							player.getBag()[i] = null;
						}
					}
					// The second pass groups the list by item class the same way; order inside a
					// group is kept, so ids A1, B, A2 become A1, A2, B.
					s = new Vector(items.size());
					for (int i = 0; i < items.size(); i++) {
						added = false;
						Item tmp = (Item) items.elementAt(i);
						if (!s.isEmpty()) {
							for (int j = s.size() - 1; j >= 0; j--) {
								if (((Item) s.elementAt(j)).getItemclass() == tmp
										.getItemclass()) {
									s.insertElementAt(tmp, j + 1);
									added = true;
									break;
								}
							}
							if (!added) {
								s.addElement(tmp);
							}
						} else {
							s.addElement(tmp);
						}
					}
					// The items came from the bag, so they fit; they are written from slot 0, and
					// the slots after them stay null because the first pass cleared them.
					s.copyInto(player.getBag());
					break;
				// 6 to 8 ask for a quantity through inputNumber's form.
				case 6:
				case 7:
				case 8:
					inputNumber();
					break;
				// 9 opens details: on the day list the work found by the tap, elsewhere an item
				// detail with a scrolling box of its effect text.
				case 9:
					if (uiType == 5) {
						gs = new GameSystem(41);
						gs.work = work;
						gs.init();
						add(gs);
					} else {
						if (item != null) {
							gs = new GameSystem(61);
							gs.item = item;
							gs.init();
							GameText info = new GameText();
							info.init(gs.item.getEffectInfo(), 10,
									GameText.TXT_H * 2 + 14, 795 - 20, 480
											- GameText.TXT_H * 3 - 26);
							info.setTxtMode(0, 0, 0x2a1508);
							info.initScrollBar(0, new Long(0xffa200), 4, 0,
									new Long(0xffa200), 4);
							gs.gameText = info;
							gs.addComponent(info);
							add(gs);
						} else {
							return;
						}
					}
					break;
				// 10 asks for confirmation; the tip's handler 110 then cancels work.
				case 10:
					gt = new GameTip(160, 160, GameMainLogic.getString(141),
							GameMainLogic.getString(2), GameMainLogic
									.getString(3), 0xF6FF00);
					gt.setHandler(110);
					add(gt);
					break;
				// 11 to 18 start interaction kinds 0 to 7 with the selected actor, then close this
				// window.
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
					player.interactive((GameCharacter) actors.elementAt(sIndex),
							operate - 11);
					close();
					break;
				}

			} else if (form == gt) {
				// Tips return their handler id in the high 16 bits and the soft key pressed in the
				// low 16 bits.
				int result = ((Integer) data).intValue();
				int handler = ((result >> 16) & 0xFFFF);
				int key = result & 0xFFFF;
				// Left soft key: handler 1 opens the shop, 100 saves and confirms with tip 13, 110
				// cancels work, 108 applies the styles and closes.
				if (key == GameKeyboard.KEY_SOFT_LEFT) {
					if (handler == 1) {
						gs = new GameSystem(1);
						gs.init();
						add(gs);
					} else if (handler == 100) {
						GameMainLogic.getInstance().saveGame();
						gt = new GameTip(160, 160, GameMainLogic
								.getString(13), null, null, 0xF6FF00);
						add(gt);
					} else if (handler == 110) {
						player.cancelWork(work);
					} else if (handler == 108) {
						player.changeStyle(styles);
						close();
					}

				} else if (key == GameKeyboard.KEY_SOFT_RIGHT) {
					// Right soft key on the style prompt closes without applying styles.
					if (handler == 108) {
						close();
					}
				}
			}
			break;
		}

		// After any event on the equipment screen the comparison text is rebuilt: for the selected
		// bag item, or plain values when the equipment has focus.
		if (uiType == 6) {
			if (focus == 0) {
				getShowInfo(player.getBag()[sIndex]);
			} else {
				getShowInfo(null);
			}
		}

	}

	/**
	 * Draws the name bubble for a selected cell; type 0 is a small bubble above the icon, any
	 * other type a larger bubble below with the price and effect lines.
	 */
	private void drawItemName(Item item, ICanvas g, int x, int y, int type) {
		if (item != null) {
			int w, h, drawY, drawX, x1, x2;
			if (type == 0) {
				w = GameText.SMALL_FONT.stringWidth(item.getName()) + 5;
				drawY = y - GameText.TXT_H - 15;
				drawX = x;
				x1 = x + ICON_SIZE;
				x2 = x1 + 10;
				// When the selected column is in the right half (columns 5 to 10 of 11) the bubble
				// and its pointer flip to the left of the icon.
				if (sIndex % ICON_COL >= (ICON_COL >> 1)) {
					drawX = x - w + ICON_SIZE;
					x1 = x;
					x2 = x1 - 10;
				}

				g.setColor(0xFFC600);
				g.fillRoundRect(drawX, drawY, w, GameText.TXT_H + 5, 10, 10);
				g.fillTriangle(x1, y, x1, y - 10, x2, y - 10);
				g.setColor(0xB4F3FD);
				g.drawRoundRect(drawX, drawY, w, GameText.TXT_H + 5, 10, 10);
				g.drawLine(x1, y, x1, y - 10);
				g.drawLine(x1, y, x2, y - 10);

				g.setColor(0xFFC600);
				g.drawLine(x1, y - 10, x2, y - 10);

				g.setColor(0x0012FF);
				g.drawString(item.getName(), drawX + 3, drawY + 3, 0);
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append(item.getName());
				sb.append("（");
				// Type 1 (shop) shows the price: on screen 1 divided by 100 with string 14, on
				// screen 9 in full with string 47.
				if (type == 1) {
					if (uiType == 1) {
						sb.append(item.getPrice() / 100);
						sb.append(GameMainLogic.getString(14));
					} else if (uiType == 9) {
						sb.append(item.getPrice());
						sb.append(GameMainLogic.getString(47));
					}
				} else {
					// Other types show price / 5, the same unit value formCallback pays when
					// selling.
					sb.append(item.getPrice() / 5);
					sb.append(GameMainLogic.getString(47));
				}
				sb.append("）");

				w = GameText.SMALL_FONT.stringWidth(sb
						.toString());
				h = GameText.TXT_H + 5;
				// The bubble widens to the longest effect line and grows by one text row for each
				// line after the first.
				if (strInfo != null) {
					int tmpW;
					for (int i = 0; i < strInfo.length; i++) {
						tmpW = GameText.SMALL_FONT.stringWidth(strInfo[i]);
						if (tmpW > w) {
							w = tmpW;
						}
					}
					h += (strInfo.length - 1) * GameText.TXT_H;
				}
				drawY = y + ICON_SIZE + 10;
				drawX = x;
				// The bubble's right edge is held at 785; when flipped left, its left edge is held
				// at 10.
				if (drawX + w > 780 + 5) {
					drawX = 780 + 5 - w;
				}
				x1 = x + ICON_SIZE;
				x2 = x1 + 10;
				if (sIndex % ICON_COL >= (ICON_COL >> 1)) {
					drawX = x - w + ICON_SIZE;
					if (drawX < 10) {
						drawX = 10;
					}
					x1 = x;
					x2 = x1 - 10;
				}

				g.setColor(0xFFC600);
				g.fillRoundRect(drawX, drawY, w, h, 10, 10);
				// The triangle joins the bottom edge of the icon to the top of the bubble.
				g.fillTriangle(x1, y + ICON_SIZE, x1, drawY, x2, drawY);
				g.setColor(0xB4F3FD);
				g.drawRoundRect(drawX, drawY, w, h, 10, 10);
				g.drawLine(x1, y + ICON_SIZE, x1, drawY);
				g.drawLine(x1, y + ICON_SIZE, x2, drawY);

				g.setColor(0xFFC600);
				g.drawLine(x1, drawY, x2, drawY);

				g.setColor(0x0012FF);
				g.drawString(sb.toString(), drawX + 3, drawY + 3, 0);
				if (strInfo != null) {
					for (int i = 0; i < strInfo.length; i++) {
						g
								.drawString(strInfo[i], drawX + 3, drawY + 3
										+ GameText.TXT_H * i, 0);
					}
				}
			}
		}
	}

	/**
	 * Draws a dark outer and a white inner outline around a cell; the blinking form hides it on
	 * ticks divisible by 5, so it shows 4 ticks in every 5.
	 */
	private void drawSelectedIcon(ICanvas g, int x, int y, boolean flash) {
		boolean draw = false;
		if (flash) {
			if (GameMainLogic.getCurrentTicks() % 5 != 0) {
				draw = true;
			}
		} else {
			draw = true;
		}
		if (draw) {
			g.setColor(0x193b7d);
			g.drawRect(x - 2, y - 2, ICON_SIZE + 4, ICON_SIZE + 4);
			g.setColor(0xffffff);
			g.drawRect(x - 1, y - 1, ICON_SIZE + 2, ICON_SIZE + 2);
		}
	}

	/**
	 * Releases the animations, icons and background this window loaded, clears the goods, and
	 * removes child windows and components.
	 */
	@Override
	public void destroy() {
		if (iconAni != null) {
			iconAni.dispose();
			iconAni = null;
		}
		if (sysAni != null) {
			sysAni.dispose();
			sysAni = null;
		}
		if (shops != null) {
			for (int i = 0; i < shops.length; i++) {
				shops[i] = null;
			}
			shops = null;
		}
		if (im != null) {
			im.dispose();
			im = null;
		}

		if (background != null) {
			background.dispose();
			background = null;
		}

		cornor_act = null;
		line_act = null;
		strInfo = null;
		removeAll();
	}

	/**
	 * Prepares the labels for the quantity form; the only non-zero entry in gIDs is at index 1,
	 * the blank entry that formCallback reads back as a TextView.
	 */
	private void inputNumber() {
		GameMainLogic gl = GameMainLogic.getInstance();
		GameView gv = gl.getGameView();

		String[] texts = null;
		int[] gIDs = null;
		switch (uiType) {
		// Shop screen 1: focus 0 is selling from the bag at price / 5 and shows cash and held
		// count; otherwise buying with goldnote.
		case 1:
			if (focus == 0) {
				gIDs = new int[6];
				gIDs[1] = 2;
				texts = new String[] {
						GameMainLogic.getString(119) + "：",// 输入数量
						"",// 数量
						GameMainLogic.getString(124) + "："
								+ item.getName(),// 物品名称
						GameMainLogic.getString(120) + "："
								+ String.valueOf(item.getPrice() / 5),// 物品价格
						GameMainLogic.getString(38)
								+ "："
								+ String.valueOf(player.getCharacter().getProp(
										Constant.PROP_CASH)),// 你的现金量
						GameMainLogic.getString(122) + "："
								+ String.valueOf(item.getCount()) };// 持有量
			} else {
				int num1 = player.getItemLeftNum(item);
				// The maximum to buy is the smaller of the free space and goldnote / (price /
				// 100): price 500 gives unit 5, goldnote 23 allows 4, and 10 free spaces leave 4.
				int num2 = player.getGoldnote() / (item.getPrice() / 100);
				gIDs = new int[6];
				gIDs[1] = 2;
				texts = new String[6];
				texts[0] = GameMainLogic.getString(119) + "：";// 输入数量
				texts[1] = "";// 数量
				texts[2] = GameMainLogic.getString(124) + "："
						+ item.getName();// 物品名称
				texts[3] = GameMainLogic.getString(120) + "："
						+ String.valueOf(item.getPrice() / 100);// 物品单价
				texts[4] = GameMainLogic.getString(14) + "："
						+ String.valueOf(player.getGoldnote());// 你的现金量
				texts[5] = GameMainLogic.getString(123) + "："
						+ String.valueOf((num1 <= num2 ? num1 : num2));
			}
			break;
		case 9:
			if (focus == 0) {
				gIDs = new int[6];
				gIDs[1] = 2;
				texts = new String[] {
						GameMainLogic.getString(119) + "：",// 输入数量
						"",// 数量
						GameMainLogic.getString(124) + "："
								+ item.getName(),// 物品名称
						GameMainLogic.getString(120) + "："
								+ String.valueOf(item.getPrice() / 5),// 物品价格
						GameMainLogic.getString(38)
								+ "："
								+ String.valueOf(player.getCharacter().getProp(
										Constant.PROP_CASH)),// 你的现金量
						GameMainLogic.getString(122) + "："
								+ String.valueOf(item.getCount()) };// 持有量
			} else {
				// Shop screen 9 buys at full price against the cash property rather than goldnote.
				int num1 = player.getItemLeftNum(item);
				int num2 = player.getCharacter().getProp(Constant.PROP_CASH) / item.getPrice();
				gIDs = new int[6];
				gIDs[1] = 2;
				texts = new String[6];
				texts[0] = GameMainLogic.getString(119) + "：";// 输入数量
				texts[1] = "";// 数量
				texts[2] = GameMainLogic.getString(124) + "："
						+ item.getName();// 物品名称
				texts[3] = GameMainLogic.getString(120) + "："
						+ String.valueOf(item.getPrice());// 物品单价
				texts[4] = GameMainLogic.getString(38)
						+ "："
						+ String.valueOf(player.getCharacter().getProp(
								Constant.PROP_CASH));// 你的现金量
				texts[5] = GameMainLogic.getString(123) + "："
						+ String.valueOf((num1 <= num2 ? num1 : num2));
			}
			break;
		// Equipment screen: only the quantity and the held count, for discarding.
		case 6:
			gIDs = new int[3];
			gIDs[1] = 2;
			texts = new String[] {
					GameMainLogic.getString(119) + "：",// 输入数量
					"",// 数量
					GameMainLogic.getString(121) + "："
							+ String.valueOf(item.getCount()) };// 持有量
			break;
		default:
			break;
		}
		// No form opens on other screens, or when neither branch filled both arrays.
		if (gIDs != null && texts != null) {
			gv.getGameActivity().openForm(this, gIDs, texts);
		}
	}

	/**
	 * Validates the number typed into the form and applies it; an error text is returned for the
	 * form to show, null after success.
	 */
	@Override
	public String formCallback(Activity activity) {
		String str = null;
		// Field 1 is the entry inputNumber left blank for the quantity.
		TextView edit = (TextView) ((FormActivity) activity).get(1);
		int num = 0;
		// Empty or non-numeric input returns string 126, and zero or negative input string 127.
		try {
			num = Integer.parseInt(edit.getText().toString());
		} catch (Exception e) {
			return GameMainLogic.getString(126);
		}
		if (num <= 0) {
			return GameMainLogic.getString(127);
		}
		int num1;
		switch (uiType) {
		case 1:
			// Selling needs at least num held (string 130) and pays (price / 5) * num in cash:
			// price 50 times 3 pays 30.
			if (focus == 0) {
				if (item.getCount() < num) {
					return GameMainLogic.getString(130);
				}
				// 出售
				player.delItem(item, num);
				player.getCharacter().setProp(
						Constant.PROP_CASH,
						player.getCharacter()
								.getProp(Constant.PROP_CASH)
								+ (item.getPrice() / 5) * num);
			} else {
				// 购买
				if (item.getPrice() / 100 * num > player.getGoldnote()) {
					return GameMainLogic.getString(128);
				}
				// Buying on screen 1 costs price / 100 per unit in goldnote, checked first (string
				// 128); free space is checked next (string 129). Price 250 times 3 costs 6, the
				// remainder being dropped.
				num1 = player.getItemLeftNum(item);
				if (num1 < num) {
					return GameMainLogic.getString(129);
				}
				player.addItem(item, num);
				player.setGoldnote(player.getGoldnote() - item.getPrice() / 100
						* num);
			}
			break;
		// Equipment screen discards num of the item once the held count covers it.
		case 6:
			if (item.getCount() < num) {
				return GameMainLogic.getString(130);
			}
			player.delItem(item, num);
			break;
		case 9:
			if (focus == 0) {
				if (item.getCount() < num) {
					return GameMainLogic.getString(130);
				}
				// 出售
				player.delItem(item, num);
				player.getCharacter().setProp(
						Constant.PROP_CASH,
						player.getCharacter()
								.getProp(Constant.PROP_CASH)
								+ (item.getPrice() / 5) * num);
			} else {
				// 购买
				if (item.getPrice() * num > player.getCharacter().getProp(Constant.PROP_CASH)) {
					return GameMainLogic.getString(128);
				}
				// Screen 9 buys at full price from cash, with the same space check before the item
				// is added.
				num1 = player.getItemLeftNum(item);
				if (num1 < num) {
					return GameMainLogic.getString(129);
				}
				player.addItem(item, num);
				player.getCharacter().setProp(
						Constant.PROP_CASH,
						player.getCharacter().getProp(Constant.PROP_CASH)
								- (item.getPrice()) * num);
			}
			break;
		default:
			break;
		}
		// str is only set to null, so every path that gets this far returns null.
		return str;

	}

}
