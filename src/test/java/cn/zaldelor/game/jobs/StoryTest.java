package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.SceneTest.FIRE;
import static cn.zaldelor.game.jobs.SceneTest.f;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.effect.ScreenFlash;
import cn.zaldelor.game.effect.ScreenShake;
import cn.zaldelor.game.effect.WinEffect;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameActionResult;
import cn.zaldelor.game.window.GameDialog;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GeneralWindow;
import cn.zaldelor.play.Phone;
import cn.zaldelor.window.IWindow;

/** J12 the level scripts through the game functions: every level's story and its effects. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {

    /** Fire until this dialog is gone; returns the next dialog, if any. */
    static GameDialog next(Phone p) {
        GameDialog d = p.find(GameDialog.class);
        for (int i = 0; i < 8 && p.windows().contains(d); i++)
            p.key(FIRE);
        p.waitFrames(2);
        return p.find(GameDialog.class);
    }

    /** From the settled map: a tap at a point selects it, a second one (or the keys) goes on. */
    static Scene enter(Phone p, int x, int y, int... keys) {
        SceneTest.settled(p);
        if (x > 0)
            p.tap(x, y);
        if (x > 0 && keys.length == 0)
            p.tap(x, y);
        for (int k : keys)
            p.key(k);
        p.waitFor(GameDialog.class, 80);
        return p.find(Scene.class);
    }

    /** Class names of the scene's components. */
    static List<String> comps(Scene s) throws Exception {
        List<String> ret = new ArrayList<String>();
        for (Object o : (Vector) f(s, "components"))
            ret.add(o.getClass().getSimpleName() + (o instanceof GeneralWindow ? f(o, "type") : ""));
        return ret;
    }

    static int effect(Phone p, int type) throws Exception {
        int n = 0;
        for (IWindow w : p.windows())
            if (w instanceof WinEffect && ((Number) f(w, "type")).intValue() == type)
                n++;
        return n;
    }

    static void leave(Phone p, int y) {
        p.waitFrames(3);
        p.tap(400, 360);
        p.tap(400, y);
    }

    @Test
    public void everyLevelRunsItsStoryThroughTheGameFunctions() throws Exception {
        Phone p = SceneTest.newGame();
        GameMainLogic gl = p.game();
        GameNPC me = gl.getPlayer().getCharacter();
        GameCharacter roland = gl.characters[1];

        // level1: the components (types 0-4), side rain, a dialog without speaker the script waits on
        Scene s = enter(p, 620, 160);
        assertEquals(1, s.getLevel());
        assertEquals("[GeneralWindow0, GeneralWindow4, GeneralWindow1, GeneralWindow2, GeneralWindow3, RainSide]", comps(s).toString());
        assertNull(f(p.find(GameDialog.class), "actor"));
        assertTrue(((Vector) f(s, "actors")).contains(me));
        assertEquals(6, gl.getCoroutine().getEvent());
        gl.resume(1, 0L);
        assertNotNull(gl.getCoroutine());
        // top rain and 罗兰 shown beside the player, then the choices the script waits for (type 7)
        assertSame(roland, f(next(p), "actor"));
        assertTrue(comps(s).contains("RainTop") && !comps(s).contains("RainSide"));
        assertTrue(((Vector) f(s, "actors")).contains(roland));
        next(p);
        p.tap(400, 290);
        next(p);
        // help: hidden, bread twice, then addProps over the choices (trait exp, pressure, friendliness)
        assertFalse(((Vector) f(s, "actors")).contains(roland));
        assertEquals(5, gl.getPlayer().getItemNum(1));
        assertEquals(3000, me.getExp(8));
        assertEquals(10, me.getProp(16));
        assertEquals(8, roland.getFriendliness());
        String[] info = (String[]) f(p.find(GameActionResult.class), "info");
        assertEquals("亲和：+3000,压力：-30,与  罗兰  好感度    +8", String.join(",", info));
        assertEquals("[GeneralWindow0, GeneralWindow4, GeneralWindow1, GeneralWindow2]", comps(s).toString());
        p.tap(400, 450);
        p.drag(400, 330, 400, 250);
        p.tap(400, 330);

        // level2: the memory on a front background, then the shade (effect 21) on a dialog of its own
        s = enter(p, 480, 420);
        assertTrue((Boolean) f(s, "frontMap"));
        next(p);
        assertFalse((Boolean) f(s, "frontMap"));
        assertEquals(1, effect(p, 21));
        assertTrue((gl.getStoryState() & 4) != 0);
        // the candle closes with its shade; 薇拉 comes here (locate) and tells her info
        GameDialog d = next(p);
        assertEquals(0, effect(p, 21));
        assertEquals(2, gl.characters[5].getLocation());
        assertTrue(String.join("", (String[]) f(d, "dialogArr")).contains("我是薇拉，18岁，生日是5月18日，血型O"));
        next(p);
        leave(p, 330);

        // level4: the shade (effect 22); 加文, shake and flash, his death
        s = enter(p, 0, 0, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, FIRE);
        assertEquals(4, s.getLevel());
        assertEquals(1, effect(p, 22));
        next(p);
        assertEquals(0, effect(p, 22));
        next(p);
        assertNotNull(p.find(ScreenShake.class));
        assertNotNull(p.find(ScreenFlash.class));
        for (int i = 0; i < 30 && p.find(ScreenShake.class) != null; i++)
            p.waitFrames(1);
        assertFalse(gl.characters[4].isDead());
        next(p);
        assertTrue(gl.characters[4].isDead());
        next(p);
        leave(p, 330);

        // level3: side snow, top snow, the moving animation; camp: game.dayPassed, the map a day on
        s = enter(p, 620, 160, KeyEvent.KEYCODE_DPAD_RIGHT, FIRE);
        assertEquals(3, s.getLevel());
        assertTrue(comps(s).contains("SnowSide"));
        next(p);
        assertTrue(comps(s).contains("SnowTop") && !comps(s).contains("SnowSide"));
        next(p);
        assertTrue(comps(s).contains("MobileAnimation"));
        next(p);
        p.tap(400, 290);
        SceneTest.settled(p);
        assertEquals(16, SceneTest.day(gl));
        assertSame(p.find(GameMap.class), gl.getTopWin());

        // level3 again, the second row: game.save, game.exit to the main menu
        enter(p, 620, 160, KeyEvent.KEYCODE_DPAD_RIGHT, FIRE);
        next(p);
        next(p);
        next(p);
        p.tap(400, 310);
        assertEquals(0, ((Number) f(p.waitFor(GameMenu.class, 10), "type")).intValue());
        assertNull(p.find(Scene.class));
        assertTrue(gl.checkLoadGame());
    }
}
