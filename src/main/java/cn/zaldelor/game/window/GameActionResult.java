/*
 * Shows the outcome of an action and applies it. The first constructor reads a Lua array of
 * {property, amount, limit} entries, changes the player character, and builds one text line per
 * change. It can also load an animation of the character performing the action. The second
 * constructor shows a prepared text. draw plays the animation and shows the wrapped text on a
 * translucent band. A confirm key or a touch press closes the window and, when dayPassed is set,
 * advances the game by a day. destroy releases any loaded animations.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.engine.GameLib;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameActionResult extends AbstractWindow implements IWindow {
    /**
     * These are the edge-tile sizes used by drawBack; because LINE_LENGTH equals CORNOR, the
     * number of edge tiles is the inner length divided by the corner size, rounded up.
     */
    private static int CORNOR = 8;
    private static int LINE_LENGTH = CORNOR;
    private Animation ani;
    private int cornor_frame;
    private int line_frame;
    private int[] cornor_act = {4, 5, 6, 7};
    private int[] line_act = {8, 9, 10, 11};

    private Animation actionAni;
    private short act;
    private short frame;

    private int width;
    private int height;
    private boolean dayPassed;
    private String[] info;

    public GameActionResult(String aniFile, LuaTable data) {
        GameMainLogic gl = GameMainLogic.getInstance();
        GameNPC character = gl.getPlayer().getCharacter();
        // Results built from a data table always advance the day when the window is closed.
        this.dayPassed = true;
        if (aniFile != null && !aniFile.equals("")) {
            actionAni = Animation.load(aniFile);

            ani = Animation.load("I_System.xani");
            cornor_frame = ani.setActCurrentFrame(cornor_act[0], 0);
            line_frame = ani.setActCurrentFrame(line_act[0], 0);
            // The character id selects the act, so each character has its own act in the action
            // animation file.
            act = (short) gl.getPlayer().getCharacter().getId();
            frame = actionAni.setActCurrentFrame(act, 0);
            width = 160;
            height = 160;

        }

        if (data != null && data.len() > 0) {
            StringBuffer sb = new StringBuffer();
            // Lua arrays are 1-based, so entries run from 1 to len(). Each entry is a table
            // holding the property index, the signed amount and the limit, in that order.
            for (int i = 1; i <= data.len(); i++) {
                LuaTable t = (LuaTable) data.rawget(i);
                int prop = (int) BaseLib.rawTonumber(t.rawget(1)).longValue();
                int value = (int) BaseLib.rawTonumber(t.rawget(2)).longValue();
                int max = (int) BaseLib.rawTonumber(t.rawget(3)).longValue();
                if (i != 1) sb.append("\n");
                sb.append(GameMainLogic.getString(20 + prop)).append("：");

                int now;
                int newValue;
                // Skills add the amount as experience and ignore the limit; newValue - now equals
                // the amount, so the text shows the amount itself.
                if (prop >= Constant.PROP_SKILL_AFFINITY && prop <= Constant.PROP_SKILL_TOPIC) {
                    now = character.getExp(prop);
                    newValue = now + value;
                    character.addExp(prop, newValue - now);
                } else {
                    now = character.getProp(prop);
                    // For other properties the limit is a ceiling when the amount is positive and
                    // a floor when it is negative. If the current value is already past it, the
                    // line reads "+ 0", nothing changes, and the shared delta text below is
                    // skipped.
                    if ((value > 0 && now > max) || (value < 0 && now < max)) {
                        sb.append("+ 0");
                        continue;
                    }
                    newValue = now + value;
                    // For example, with now 90, amount 20 and limit 100, the sum of 110 is clamped
                    // to 100 and the text is "+10". With now 30, amount -20 and limit 20, the sum
                    // of 10 is raised to 20 and the text is "-10".
                    if (value >= 0) {
                        if (newValue > max) newValue = max;
                    } else {
                        if (newValue < max) newValue = max;
                    }
                    character.setProp(prop, newValue);
                }
                // A negative difference already prints its own minus sign, so only zero and
                // positive differences get an explicit "+".
                if ((newValue - now) >= 0) sb.append("+");
                sb.append(newValue - now);
            }
            // The text is wrapped to the screen width of 800 minus one text cell on each side.
            info = GameText.getStrings(sb.toString(), 800 - (GameText.TXT_W << 1));
        }
    }

    public GameActionResult(String result, boolean dayPassed) {
        this.dayPassed = dayPassed;
        info = GameText.getStrings(result, 800 - (GameText.TXT_W << 1));
    }


    public void keyEventHandler(int key, int evt) {
        if (evt == GameKeyboard.KEY_RELEASED
                || evt == GameKeyboard.POINTER_RELEASED
                || evt == GameKeyboard.POINTER_DRAGGED) return;

        // a touch press acts like the confirm key
        switch (evt == GameKeyboard.POINTER_PRESSED ? 53 : key) {
            case GameKeyboard.KEY_FIRE:
            case 53:
                close();
                if (dayPassed) {
                    // The day is advanced only after close() has been called.
                    GameLib.dayPassed(null, 0);
                }
                break;
        }
    }

    public void draw(ICanvas g) {
        super.draw(g);
        if (actionAni != null) {
            actionAni.draw(g, 400, 240, act, frame, 0, false);
            // The frame advances once per draw, so the animation speed follows the redraw rate.
            frame = actionAni.nextFrame(act, frame);
        }
        if (info != null) {
            // The band is one line taller than the text, giving a margin below the last line.
            int h = (info.length + 1) * GameText.TXT_H;
            g.fillTransparentRect(0, 260, 800, h,
                    0x122243, 70);
            // Addition binds tighter than the shift, so this is (TXT_H + 480) / 2 + 20.
            h = (GameText.TXT_H + 480 >> 1) + 20;
            long color = 0xffffff;
            for (int i = 0; i < info.length; i++) {
                // drawString returns a colour that is passed on to the next call, so a colour set
                // within one wrapped line carries into the following lines.
                color = GameText.drawString(g, info[i], GameText.TXT_W, h + (GameText.TXT_H * i), color, 0);
            }
        }
    }

    private void drawBack(ICanvas g, int x, int y, int width, int height) {

        // Edge tiles are counted with the division rounded up. For example, a width of 160 leaves
        // 144 between the corners, which needs 18 tiles of 8.
        int w = width - CORNOR * 2;
        int count = 0;
        if (w % LINE_LENGTH == 0) {
            count = w / LINE_LENGTH;
        } else {
            count = w / LINE_LENGTH + 1;
        }
        for (int i = 0; i < count; i++) {
            ani.draw(g, x + CORNOR + LINE_LENGTH * i, y, line_act[0], line_frame, 0, false);
            ani.draw(g, x + CORNOR + LINE_LENGTH * i, y + height, line_act[1], line_frame, 0, false);
        }

        int h = height - CORNOR * 2;

        if (h % LINE_LENGTH == 0) {
            count = h / LINE_LENGTH;
        } else {
            count = h / LINE_LENGTH + 1;
        }

        for (int i = 0; i < count; i++) {
            ani.draw(g, x, y + CORNOR + LINE_LENGTH * i, line_act[2], line_frame, 0, false);
            // The right edge and the right corners are placed at 800 - x, mirroring x across an
            // 800-pixel screen instead of using the width argument.
            ani.draw(g, 800 - x, y + CORNOR + LINE_LENGTH * i, line_act[3], line_frame, 0, false);
        }

        ani.draw(g, x, y, cornor_act[0], cornor_frame, 0, false);
        ani.draw(g, 800 - x, y, cornor_act[1], cornor_frame, 0, false);
        ani.draw(g, x, y + height, cornor_act[2], cornor_frame, 0, false);
        ani.draw(g, 800 - x, y + height, cornor_act[3], cornor_frame, 0, false);

    }

    public void destroy() {
        if (ani != null) ani.dispose();
        if (actionAni != null) actionAni.dispose();
        info = null;
        removeAll();
    }
}
