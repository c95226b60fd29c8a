package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static cn.zaldelor.game.jobs.SceneTest.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.*;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.play.Phone;

/** The dialog, the story choices, in level0. */
@RunWith(RobolectricTestRunner.class)
public class DialogChoicesTest {

    /** From the map, nobody at the theatre, to the choices. */
    static GameStoryChoices choices(Phone p, int away) {
        settled(p).game().characters[away].setLocation((byte) -1);
        p.key(FIRE);
        p.waitFor(GameDialog.class, 60);
        for (int i = 0; i < 6 && p.find(GameStoryChoices.class) == null; i++)
            p.key(FIRE);
        return p.find(GameStoryChoices.class);
    }

    /** Types into the bank form, OK; the message, if any. */
    static String form(Phone p, String amount) {
        int lines = p.log().size();
        p.text(1, amount);
        p.ok();
        String msg = null;
        for (String l : p.log().subList(lines, p.log().size()))
            if (l.contains("dialog: "))
                msg = l.substring(l.lastIndexOf(" / ") + 3);
        if (msg == null) {
            // the pause window after the form
            p.waitFor(GamePause.class, 5);
            p.tap(750, 460);
        } else
            p.ok();
        return msg;
    }

    @Test
    public void dialogThenChoices() throws Exception {
        Phone p = newGame(Phone.toMenu());
        GameMainLogic gl = p.game();
        GameNPC me = gl.getPlayer().getCharacter();
        GameNPC vera = (GameNPC) gl.characters[5];

        // The speaker in her colour, @player replaced
        p.key(FIRE);
        GameDialog d = p.waitFor(GameDialog.class, 60);
        String text = String.join("", (String[]) field(d, "dialogArr"));
        assertTrue(text, field(d, "actor") == me && text.startsWith("1012年6月15日，星期日。艾琳来到") && !text.contains("@"));
        p.waitFrames(2);
        Bitmap b = p.screen();
        int named = 0;
        for (int i = 0; i < 1800; i++)
            named += (b.getPixel(20 + i % 60, 400 + i / 60) & 0xffffff) == GameActorSelect.color[0] ? 1 : 0;
        assertTrue("" + named, named > 10);
        // revealed a step a frame; a press shows the page, the next turns it
        int c = (int) field(d, "clipW");
        p.waitFrames(3);
        assertTrue((int) field(d, "clipW") >= c + 40 && (int) field(d, "clipW") < 1520);
        p.key(FIRE);
        assertTrue((int) field(d, "rowIndex") == 0 && (int) field(d, "clipW") >= 1520);
        p.key(FIRE);
        assertTrue((int) field(d, "rowIndex") == 2 && (int) field(d, "clipW") < 200);
        p.key(FIRE);
        p.key(FIRE);
        // the end told level0's event function: the choices
        GameStoryChoices ch = p.find(GameStoryChoices.class);
        assertFalse(p.windows().contains(d) || ch == null);

        // The talk row for 薇拉 first; arrows and drag scroll
        LuaTable rows = (LuaTable) field(ch, "storyChoices");
        assertEquals("6 与薇拉交谈", rows.len() + " " + ((LuaTable) rows.rawget(1)).rawget(1));
        p.tap(400, 360);
        assertEquals(2, (byte) field(ch, "dIndex"));
        p.drag(400, 250, 400, 330);
        assertEquals(1, (byte) field(ch, "dIndex"));
        // training, action 1 under the talk row, refused when tired
        me.setProp(17, 400);
        p.tap(400, 310);
        assertTrue(tip(p).startsWith("你太累了") && p.find(GameActionResult.class) == null);
        p.tap(400, 450);

        // deposit (3), withdraw (4)
        p.tap(400, 360);
        p.tap(400, 330);
        assertEquals("请输入正确的金额", form(p, "0"));
        assertEquals("现金不足", form(p, "5000"));
        assertNull(form(p, "300"));
        assertEquals("500 1300", me.getProp(18) + " " + me.getProp(19));
        p.tap(400, 360);
        p.tap(400, 330);
        assertEquals("存款不足", form(p, "5000"));
        assertNull(form(p, "1300"));
        assertEquals("1800 0", me.getProp(18) + " " + me.getProp(19));

        // talk (5): three rows (6); interactive
        p.tap(400, 240);
        p.tap(400, 240);
        p.tap(400, 290);
        assertEquals(3, ((LuaTable) field(ch, "storyChoices")).len());
        p.tap(400, 290);
        assertTrue(!p.windows().contains(ch) && field(p.find(GameDialog.class), "actor") == vera);
        next(p);
        assertEquals("1 10", vera.getStoryState() + " " + vera.getFriendliness());
        p.tap(400, 450);

        // the 16th, no talk row: training is row 1, refused
        ch = choices(p, 4);
        assertEquals("16 5", day(gl) + " " + ((LuaTable) field(ch, "storyChoices")).len());
        p.tap(400, 290);
        assertNotNull(p.find(GameTip.class));
        p.tap(400, 450);
        // the shop (2); closing it ends the day
        p.tap(400, 310);
        assertEquals(9, (int) field(p.find(GameSystem.class), "uiType"));
        p.key(android.view.KeyEvent.KEYCODE_BACK);
        assertFalse(p.windows().contains(ch));

        // the 17th, rested: training, its result
        me.setProp(17, 0);
        ch = choices(p, 3);
        int acting = me.getProp(0);
        p.tap(400, 290);
        assertNotNull(p.find(GameActionResult.class));
        assertEquals(acting + 6 + " 120", me.getProp(0) + " " + me.getProp(17));
        p.tap(400, 450);
        settled(p);
        assertEquals(18, day(gl));
    }
}
