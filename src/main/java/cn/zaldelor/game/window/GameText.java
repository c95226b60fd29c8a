package cn.zaldelor.game.window;

import cn.zaldelor.engine.Font;
import cn.zaldelor.engine.GameCanvas;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

/**
 * Text: metrics, coloured strings, wrapping, and (as an instance) a scrollable text box.
 *
 * A colour is a long: bits 0-23 the text colour, bits 32-55 its shadow colour (drawn one pixel
 * down and right, under the text), as GameTitle packs it. Inside a string "\c" and 12 hex digits
 * switch colour: 6 for the shadow, then 6 for the text, so "\c000000ffc800" is 0xffc800 text with
 * a black shadow. drawString
 * returns the colour in force at the end, so the next line can go on with it.
 */
public class GameText extends AbstractWindow implements IWindow {
	/** Height of a text row. */
	public static final int TXT_H = 20;
	/** Half a row. */
	public static final int TXT_H_H = TXT_H >> 1;
	/** Width of one full-width character cell. */
	public static final int TXT_W = 20;
	public static final Font SMALL_FONT = new Font(18);

	private static final int CODE_LEN = 14;

	/** Whether a colour code starts at i. */
	private static boolean isCode(String str, int i) {
		if (!str.startsWith("\\c", i) || i + CODE_LEN > str.length())
			return false;
		for (int j = i + 2; j < i + CODE_LEN; j++)
			if (Character.digit(str.charAt(j), 16) < 0)
				return false;
		return true;
	}

	/**
	 * Draws str at (x, y) (align: the horizontal and vertical anchor bits of GameCanvas, 0 means
	 * TOP|LEFT) starting in color, and returns the colour in force after it. A null g only follows
	 * the codes.
	 */
	public static long drawString(ICanvas g, String str, int x, int y, long color, int align) {
		if ((align & (GameCanvas.HCENTER | GameCanvas.RIGHT)) != 0) {
			int w = getStringWidth(str);
			x -= (align & GameCanvas.HCENTER) != 0 ? w >> 1 : w;
		}
		align = GameCanvas.LEFT | (align & (GameCanvas.TOP | GameCanvas.VCENTER | GameCanvas.BOTTOM | GameCanvas.BASELINE));
		int start = 0;
		for (int i = 0; i <= str.length(); i++) {
			boolean code = i < str.length() && isCode(str, i);
			if (!code && i < str.length())
				continue;
			if (i > start) {
				String s = str.substring(start, i);
				if (g != null) {
					g.setColor((int) (color >> 32) & 0xffffff);
					g.drawString(s, x + 1, y + 1, align);
					g.setColor((int) color & 0xffffff);
					g.drawString(s, x, y, align);
				}
				x += SMALL_FONT.stringWidth(s);
			}
			if (code) {
				color = Long.parseLong(str.substring(i + 2, i + 8), 16) << 32
						| Long.parseLong(str.substring(i + 8, i + CODE_LEN), 16);
				i += CODE_LEN - 1;
				start = i + 1;
			}
		}
		return color;
	}

	/** str without its colour codes. */
	public static String getString(String str) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			if (isCode(str, i))
				i += CODE_LEN - 1;
			else
				sb.append(str.charAt(i));
		}
		return sb.toString();
	}

	/** Width in pixels of str as drawn (codes take no room). */
	public static int getStringWidth(String str) {
		return SMALL_FONT.stringWidth(getString(str));
	}

	/**
	 * str cut into lines at line breaks and wherever the next character would pass width. Codes
	 * stay in the lines; a null str gives no lines.
	 */
	public static String[] getStrings(String str, int width) {
		Vector v = new Vector();
		if (str != null) {
			int start = 0;
			StringBuffer shown = new StringBuffer();
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (isCode(str, i)) {
					i += CODE_LEN - 1;
				} else if (c == '\n') {
					v.addElement(str.substring(start, i));
					start = i + 1;
					shown.setLength(0);
				} else {
					if (shown.length() > 0 && SMALL_FONT.stringWidth(shown.toString() + c) > width) {
						v.addElement(str.substring(start, i));
						start = i;
						shown.setLength(0);
					}
					shown.append(c);
				}
			}
			v.addElement(str.substring(start));
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	// ---- the scrollable text box ----

	private String text;
	private String[] lines;
	private int x, y, w, h;
	private int align, rowGap;
	private long color;
	/** Pixels scrolled down. */
	private int offY;
	private int touchY;
	/**
	 * Scroll bar and cursor: type 0 a colour (Long) and a width in pixels, type 1 an .xmod name and
	 * a module id (drawn at the box's right edge, the cursor taken as about TXT_H high).
	 */
	private int barType, barArg, cursorType, cursorArg;
	private Object bar, cursor;

	/** Shows text wrapped in the box at (x, y), w by h. */
	public void init(String text, int x, int y, int w, int h) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		lines = null;
		offY = 0;
	}

	/** align: anchor bits of GameCanvas (HCENTER or RIGHT within the box); rowGap: pixels added
	 * between rows; color: the colour the text starts in. */
	public void setTxtMode(int align, int rowGap, int color) {
		this.align = align & (GameCanvas.HCENTER | GameCanvas.RIGHT);
		this.rowGap = rowGap;
		this.color = color;
	}

	/** A scroll bar down the box's right edge with its cursor showing where the text is. */
	public void initScrollBar(int barType, Object bar, int barArg, int cursorType, Object cursor, int cursorArg) {
		this.barType = barType;
		this.bar = barType == 1 ? ImageModule.load((String) bar) : bar;
		this.barArg = barArg;
		this.cursorType = cursorType;
		this.cursor = cursorType == 1 ? ImageModule.load((String) cursor) : cursor;
		this.cursorArg = cursorArg;
		lines = null;
	}

	private int barWidth() {
		if (bar == null && cursor == null)
			return 0;
		int bw = barType == 0 ? barArg : TXT_W;
		int cw = cursorType == 0 ? cursorArg : TXT_W;
		return Math.max(bw, cw) + 4;
	}

	private String[] getLines() {
		if (lines == null)
			lines = getStrings(text, w - barWidth());
		return lines;
	}

	private int maxOffY() {
		return Math.max(0, getLines().length * (TXT_H + rowGap) - h);
	}

	/** Arrow keys (and 2/8) scroll a row, a drag scrolls with the finger. */
	public void keyEventHandler(int key, int evt) {
		int py = key & 0xffff;
		if (evt == GameKeyboard.KEY_PRESSED) {
			if (key == GameKeyboard.KEY_UP || key == 50)
				offY -= TXT_H + rowGap;
			else if (key == GameKeyboard.KEY_DOWN || key == 56)
				offY += TXT_H + rowGap;
		} else if (evt == GameKeyboard.POINTER_PRESSED) {
			touchY = py;
		} else if (evt == GameKeyboard.POINTER_DRAGGED) {
			offY += touchY - py;
			touchY = py;
		}
		offY = Math.max(0, Math.min(offY, maxOffY()));
	}

	public void draw(ICanvas g) {
		super.draw(g);
		String[] lines = getLines();
		int rowH = TXT_H + rowGap;
		int textW = w - barWidth();
		int tx = align == GameCanvas.HCENTER ? x + (textW >> 1) : align == GameCanvas.RIGHT ? x + textW : x;
		long c = color;
		g.setClip(x, y, w, h);
		for (int i = 0; i < lines.length; i++) {
			int ty = y + i * rowH - offY;
			c = drawString(ty + rowH > y && ty < y + h ? g : null, lines[i], tx, ty, c, align);
		}
		drawScrollBar(g, lines.length * rowH);
		g.restore();
	}

	private void drawScrollBar(ICanvas g, int textH) {
		int right = x + w;
		if (bar != null) {
			if (barType == 0) {
				g.setColor((int) ((Long) bar).longValue());
				g.drawRect(right - 2 - barArg, y, barArg, h - 1);
			} else {
				((ImageModule) bar).draw(g, right, y, barArg, GameCanvas.TOP | GameCanvas.RIGHT);
			}
		}
		if (cursor != null) {
			int max = maxOffY();
			if (cursorType == 0) {
				int cursorH = textH > h ? Math.max(cursorArg, h * h / textH) : h;
				int cy = max > 0 ? (h - cursorH) * offY / max : 0;
				int cx = right - 2 - (barType == 0 && bar != null ? (barArg + cursorArg) >> 1 : cursorArg);
				g.setColor((int) ((Long) cursor).longValue());
				g.fillRect(cx, y + cy, cursorArg, cursorH);
			} else {
				int cy = max > 0 ? (h - TXT_H) * offY / max : 0;
				((ImageModule) cursor).draw(g, right, y + cy, cursorArg, GameCanvas.TOP | GameCanvas.RIGHT);
			}
		}
	}

	public void destroy() {
		if (barType == 1 && bar != null)
			((ImageModule) bar).dispose();
		if (cursorType == 1 && cursor != null)
			((ImageModule) cursor).dispose();
		bar = null;
		cursor = null;
		removeAll();
	}
}
