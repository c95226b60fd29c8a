package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.SceneTest.FIRE;
import static cn.zaldelor.game.jobs.SceneTest.f;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.knightaspiration.FormActivity;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameActionResult;
import cn.zaldelor.game.window.GameDialog;
import cn.zaldelor.game.window.GamePause;
import cn.zaldelor.game.window.GameStoryChoices;
import cn.zaldelor.game.window.GameSystem;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.play.Phone;

/** J13 the dialog, J14 the story choices: level0's greeting and its choices of every kind. */
@RunWith(RobolectricTestRunner.class)
public class DialogChoicesTest {

    static int n(Object o, String name) throws Exception {
        return ((Number) f(o, name)).intValue();
    }

    /** Enters level0 from the map and gets through its greeting to the choices. */
    static GameStoryChoices choices(Phone p) {
        SceneTest.settled(p);
        p.key(FIRE);
        p.waitFor(GameDialog.class, 60);
        for (int i = 0; i < 6 && p.find(GameStoryChoices.class) == null; i++)
            p.key(FIRE);
        return p.find(GameStoryChoices.class);
    }

    /** Types an amount into the bank form and presses OK; returns the message shown, if any. */
    static String form(Phone p, String amount) {
        int lines = p.log().size();
        p.text(1, amount);
        p.ok();
        String msg = null;
        for (String l : p.log().subList(lines, p.log().size()))
            if (l.contains("dialog: "))
                msg = l.substring(l.lastIndexOf(" / ") + 3);
        if (msg != null)
            p.ok();
        return msg;
    }

    /** Back from the form the game shows its pause window; continue. */
    static void resume(Phone p) {
        p.waitFor(GamePause.class, 5);
        p.tap(750, 460);
    }

    @Test
    public void dialogRevealsAndPagesThenTheChoicesActByType() throws Exception {
        Phone p = SceneTest.newGame();
        GameMainLogic gl = p.game();
        GameNPC me = gl.getPlayer().getCharacter();
        GameCharacter vera = gl.characters[5];

        // J13: the player speaks, @player replaced by the name, today's date from getDateTime
        p.key(FIRE);
        GameDialog d = p.waitFor(GameDialog.class, 60);
        assertSame(me, f(d, "actor"));
        String text = String.join("", (String[]) f(d, "dialogArr"));
        assertTrue(text, text.startsWith("1012年6月15日，星期日。艾琳来到了王都剧场。") && !text.contains("@"));
        // the name in the character's colour
        p.waitFrames(2);
        Bitmap b = p.screen();
        int named = 0;
        for (int x = 20; x < 80; x++)
            for (int y = 400; y < 430; y++)
                if ((b.getPixel(x, y) & 0xffffff) == 0xFF0CF2)
                    named++;
        assertTrue("" + named, named > 10);
        // revealed a step a frame; a press shows the page, the next turns it
        int c = n(d, "clipW");
        p.waitFrames(3);
        assertTrue(n(d, "clipW") >= c + 40 && n(d, "clipW") < 1520);
        p.key(FIRE);
        assertEquals(0, n(d, "rowIndex"));
        assertTrue(n(d, "clipW") >= 1520);
        p.key(FIRE);
        assertEquals(2, n(d, "rowIndex"));
        assertTrue(n(d, "clipW") < 200);
        p.key(FIRE);
        p.key(FIRE);
        // the end told level0's event function (event 6), which opened the choices
        GameStoryChoices ch = p.find(GameStoryChoices.class);
        assertFalse(p.windows().contains(d));
        assertNotNull(ch);
        assertNull(gl.getCoroutine());

        // J14: three rows at a time, the talk row first for 薇拉 (here today), arrows and drag scroll
        LuaTable rows = (LuaTable) f(ch, "storyChoices");
        assertEquals(6, rows.len());
        assertEquals("与薇拉交谈", ((LuaTable) rows.rawget(1)).rawget(1));
        p.tap(400, 360);
        assertEquals(2, n(ch, "dIndex"));
        p.drag(400, 250, 400, 330);
        assertEquals(1, n(ch, "dIndex"));
        // training is the script's action 1 under the talk row: refused when tired
        me.setProp(17, 400);
        p.tap(400, 310);
        assertEquals("你太累了，先去休息吧。", ((String[]) f(p.find(GameTip.class), "tips"))[0]);
        assertNull(p.find(GameActionResult.class));
        p.tap(400, 450);
        me.setProp(17, 60);

        // deposit (3) and withdraw (4) through the form, with the refusals
        p.tap(400, 360);
        p.tap(400, 330);
        assertTrue(p.top() instanceof FormActivity);
        assertEquals("请输入正确的金额", form(p, "0"));
        assertEquals("现金不足", form(p, "5000"));
        assertNull(form(p, "300"));
        resume(p);
        assertEquals(500, me.getProp(18));
        assertEquals(1300, me.getProp(19));
        p.tap(400, 360);
        p.tap(400, 330);
        assertEquals("存款不足", form(p, "5000"));
        p.cancel();
        resume(p);
        assertEquals(1300, me.getProp(19));

        // talk (5): three talk rows (6); chatting runs interactive: her words, then friendliness
        p.tap(400, 240);
        p.tap(400, 240);
        p.tap(400, 290);
        assertEquals(3, ((LuaTable) f(ch, "storyChoices")).len());
        p.tap(400, 290);
        assertFalse(p.windows().contains(ch));
        assertSame(vera, f(p.find(GameDialog.class), "actor"));
        assertEquals(1, vera.getStoryState());
        StoryTest.next(p);
        assertEquals(10, vera.getFriendliness());
        assertNotNull(p.find(GameActionResult.class));
        p.tap(400, 450);

        // day 16 with nobody at the theatre: no talk row, training is the first row and refused
        SceneTest.settled(p);
        synchronized (p.lock()) {
            gl.characters[4].setLocation((byte) -1);
        }
        ch = choices(p);
        assertEquals(16, SceneTest.day(gl));
        assertEquals(5, ((LuaTable) f(ch, "storyChoices")).len());
        me.setProp(17, 400);
        p.tap(400, 290);
        assertNotNull(p.find(GameTip.class));
        p.tap(400, 450);
        // the scene shop (2); closing it closes the choices and ends the day
        p.tap(400, 310);
        assertEquals(9, n(p.find(GameSystem.class), "uiType"));
        p.key(android.view.KeyEvent.KEYCODE_BACK);
        assertFalse(p.windows().contains(ch));

        // day 17: rested, the training is done: its result with the rewards, then the day ends
        me.setProp(17, 0);
        SceneTest.settled(p);
        synchronized (p.lock()) {
            gl.characters[3].setLocation((byte) -1);
        }
        ch = choices(p);
        assertEquals(17, SceneTest.day(gl));
        int acting = me.getProp(0);
        p.tap(400, 290);
        assertNotNull(p.find(GameActionResult.class));
        assertEquals(acting + 6, me.getProp(0));
        assertEquals(120, me.getProp(17));
        p.tap(400, 450);
        SceneTest.settled(p);
        assertEquals(18, SceneTest.day(gl));
    }
}
