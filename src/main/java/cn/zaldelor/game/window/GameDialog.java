/*
 * Shows a dialogue box along the bottom of the 800x480 screen. The constructor wraps the text into
 * rows, and each draw paints a tiled frame and reveals a little more of the current page. A
 * confirm press either completes the reveal or turns the page. Past the last page the window
 * raises the dialog-end event in the scene and the main logic, then closes itself.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.TMFunctions;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * 对话
 */
public class GameDialog extends AbstractWindow implements IWindow {

	private String[] dialogArr;

	private int rowIndex;

	/**
	 * Text rows per page: 2 below a speaker name, or 3 when there is no speaker.
	 */
	private int rows;

	private int height;

	private Animation ani;

	/**
	 * Animation actions for the corners, drawn top-left, top-right, bottom-left, bottom-right;
	 * line_act holds the top, bottom, left and right edges in the same way.
	 */
	private int[] cornor_act = { 23, 24, 25, 26 };

	private int[] line_act = { 27, 28, 29, 30 };

	private int cornor_frame;

	private int line_frame;

	/**
	 * Revealed width in pixels, counted across the whole page.
	 */
	private int clipW = 20;

	private long color = 0xF6FF00L; // 对话内容颜色

	private int offY;

	private GameCharacter actor;

	/**
	 * 构造器
	 */
	public GameDialog(GameCharacter actor, String content) {
		setFocus(false);
		rows = 2;
		// Height is fixed at four text rows before rows can grow, so a nameless dialogue fits
		// three text rows in the same box.
		height = GameText.TXT_H * (rows + 2);
		ani = Animation.load("I_System.xani");
		cornor_frame = ani.setActCurrentFrame(cornor_act[0], 0);
		line_frame = ani.setActCurrentFrame(line_act[0], 0);
		Player player = GameMainLogic.getInstance().getPlayer();
		this.actor = actor;
		if (actor == null) {
			rows++;
		} else {
			if (actor != player.getCharacter()) {
				// Lifts the box 32 pixels for a speaker other than the player's character.
				offY = 32;
			}
		}
		content = TMFunctions.replace(content, "@player", player.getCharacter().getName());
		dialogArr = GameText.getStrings(content, 800 - GameText.TXT_W * 2);
		rowIndex = 0;
	}

	private void next() {
		// Resetting to 0 makes the next page type out again.
		clipW = 0;
		rowIndex += rows;
		// The scene's Lua handler runs first, then the main logic resumes, then the window closes.
		if (rowIndex >= dialogArr.length) {
			Scene scene = GameMainLogic.getInstance().getScene();
			if (scene != null) {
				scene.luaEvent(Constant.EVT_DIALOG_END, this,null);
			}
			GameMainLogic.getInstance().resume(Constant.EVT_DIALOG_END, this);
			this.close();
		}
	}

	@Override
	public void keyEventHandler(int key, int evt) {
		if (evt != GameKeyboard.KEY_RELEASED && evt != GameKeyboard.POINTER_RELEASED && evt != GameKeyboard.POINTER_DRAGGED) {
			// 触屏点击视同确认键
			if (evt == GameKeyboard.POINTER_PRESSED) {
				key = 53;
			}
			switch (key) {
			case GameKeyboard.KEY_FIRE:
			case 53:
				int length = getLength();
				// The first confirm reveals the whole page; a later one, once clipW reaches the
				// page length, turns the page.
				if (clipW < length) {
					clipW = length;
				} else {
					next();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void draw(ICanvas g) {
		super.draw(g);
		drawBack(g);
		drawContent(g);
	}

	private void drawBack(ICanvas g) {
		g.fillTransparentRect(4, 480 - height - offY + 4, 792, height - 8,
				0x10253E, 70);
		int count = 784 >> 3, i;
		for (i = 0; i < count; i++) {
			ani.draw(g, ((i + 1) << 3), 480 - height - offY, line_act[0], line_frame, 0, false);
			ani.draw(g, ((i + 1) << 3), 480 - offY, line_act[1], line_frame, 0, false);
		}
		ani.draw(g, 784, 480 - height - offY, line_act[0], line_frame, 0, false);
		ani.draw(g, 784, 480 - offY, line_act[1], line_frame, 0, false);
		count = (height - 16) >> 3;
		for (i = 0; i < count; i++) {
			ani.draw(g, 0, 480 - height + ((i + 1) << 3) - offY, line_act[2], line_frame, 0, false);
			ani.draw(g, 800, 480 - height + ((i + 1) << 3) - offY, line_act[3], line_frame, 0, false);
		}
		ani.draw(g, 0, 464 - offY, line_act[2], line_frame, 0, false);
		ani.draw(g, 800, 464 - offY, line_act[3], line_frame, 0, false);
		ani.draw(g, 0, 480 - height - offY, cornor_act[0], cornor_frame, 0, false);
		ani.draw(g, 800, 480 - height - offY, cornor_act[1], cornor_frame, 0, false);
		ani.draw(g, 0, 480 - offY, cornor_act[2], cornor_frame, 0, false);
		ani.draw(g, 800, 480 - offY, cornor_act[3], cornor_frame, 0, false);
	}

	private void drawContent(ICanvas g) {
		int h = 480 - height + (GameText.TXT_H >> 1) - offY;
		if (actor != null) {
			// Speaker ids within GameActorSelect.color get that color with the high bits set;
			// other speakers use the current text color.
			if (actor.getId() < GameActorSelect.color.length)
				GameText.drawString(g, actor.getName() + "：", GameText.TXT_W, h,
						0xffffff000000L | GameActorSelect.color[actor.getId()], 0);
			else
				GameText.drawString(g, actor.getName() + "：", GameText.TXT_W, h, color, 0);
			h += GameText.TXT_H;
		}
		clipW += GameText.TXT_W;
		int width = 800 - GameText.TXT_W * 2;
		// With inner width W, clipW = W + 100 gives clipRow 1: row 0 draws whole, row 1 is clipped
		// to 100 pixels, and later rows are skipped.
		int clipRow = clipW / width;
		for (int i = 0; i < rows && rowIndex + i < dialogArr.length && i <= clipRow; i++) {
			if (clipRow == i && clipW <= rows * width) {
				g.setClip(GameText.TXT_W, h, clipW % width, GameText.TXT_H);
			}
			// The returned color becomes the start color of the next row.
			color = GameText.drawString(g, dialogArr[rowIndex + i], GameText.TXT_W, h, color, 0);
			g.restore();
			h += GameText.TXT_H;
		}
	}

	private int getLength() {
		int length = 0;
		int width = 800 - GameText.TXT_W * 2;
		// While more lines follow this page, its length is a full page. Otherwise it is the
		// remaining full rows plus the last line's width. For example, 4 lines with rowIndex 2
		// gives one width plus the last line.
		if (rowIndex + rows < dialogArr.length) {
			length = width * rows;
		} else {
			length += (dialogArr.length - rowIndex - 1) * width;
			length += GameText.getStringWidth(dialogArr[dialogArr.length - 1]);
		}
		return length;
	}

	@Override
	public void destroy() {
		if (dialogArr != null) {
			for (int i = 0; i < dialogArr.length; i++) {
				dialogArr[i] = null;
			}
			dialogArr = null;
		}
		if (ani != null) {
			ani.dispose();
			ani = null;
		}
		this.removeAll();
	}

}
