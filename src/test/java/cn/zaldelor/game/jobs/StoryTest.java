/*
 * Plays a new game's levels from the map, in the order 1, 2, 4, 3, then the camp twice. For each
 * story it checks scene components, weather and shade effects, speakers, and state changes. enter
 * selects a map point and waits for the first dialog. shown renders the Scene's components and
 * every WinEffect as one comparable string. on checks the Scene's actor list. The steps depend on
 * one another: the items, day count, deaths and story bits left by one level are what the later
 * assertions see. The last step saves and exits.
 */
package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static cn.zaldelor.game.jobs.SceneTest.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.effect.*;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.*;
import cn.zaldelor.play.Phone;
import cn.zaldelor.window.IWindow;

/** The game functions: every level's story. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    /**
     * Used with FIRE from SceneTest to move the map selection and enter by keys.
     */
    static final int RIGHT = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;

    /** From the map: a tap selects a point, another (or keys) enters. */
    static Scene enter(Phone p, int x, int y, int... keys) {
        settled(p);
        // With x > 0 and no keys, the first tap selects and the second enters. With keys, one tap
        // selects and the keys enter. With x == 0, keys alone move and enter; for example RIGHT,
        // RIGHT, FIRE picks the point two steps right.
        if (x > 0)
            p.tap(x, y);
        if (x > 0 && keys.length == 0)
            p.tap(x, y);
        for (int k : keys)
            p.key(k);
        // Waits up to 80 frames for the opening dialog, then returns the last Scene, which is null
        // if none opened.
        p.waitFor(GameDialog.class, 80);
        return p.find(Scene.class);
    }

    /** Scene components and window effects. */
    static String shown(Phone p, Scene s) throws Exception {
        List<String> ret = new ArrayList<String>();
        Object v = field(s, "components");
        for (Object o : v == null ? new Vector() : (Vector) v)
            ret.add(o instanceof GeneralWindow ? "G" + field(o, "type") : o.getClass().getSimpleName());
        for (IWindow w : p.windows())
            if (w instanceof WinEffect)
                ret.add("WinEffect" + field(w, "type"));
        return ret.toString();
    }

    static boolean on(Scene s, GameCharacter c) throws Exception {
        return ((Vector) field(s, "actors")).contains(c);
    }

    @Test
    public void everyLevelsStory() throws Exception {
        Phone p = newGame(Phone.toMenu());
        GameMainLogic gl = p.game();
        GameNPC me = gl.getPlayer().getCharacter();
        GameCharacter roland = gl.characters[1];

        // level1: components 0-4, rain, no speaker
        Scene s = enter(p, 620, 160);
        assertEquals("[G0, G4, G1, G2, G3, RainSide]", shown(p, s));
        assertNull(field(p.find(GameDialog.class), "actor"));
        assertTrue(on(s, me));
        gl.resume(1, 0L); // it waits for event 6 only
        assertEquals(6, gl.getCoroutine().getEvent());
        // top rain, 罗兰 shown; help (a type 7 choice)
        assertSame(roland, field(next(p), "actor"));
        assertTrue(shown(p, s).endsWith("RainTop]") && on(s, roland));
        next(p);
        p.tap(400, 290);
        next(p);
        // hidden, two breads, addProps
        assertFalse(on(s, roland));
        assertEquals(5, gl.getPlayer().getItemNum(1));
        // Joins exp 8, prop 16, Roland's friendliness and the result window's lines, so a single
        // assertion checks every effect of the choice.
        assertEquals("3000 10 8 亲和：+3000,压力：-30,与  罗兰  好感度    +8", me.getExp(8) + " " + me.getProp(16) + " "
                + roland.getFriendliness() + " " + String.join(",", (String[]) field(p.find(GameActionResult.class), "info")));
        assertEquals("[G0, G4, G1, G2]", shown(p, s));
        p.tap(400, 450);
        p.drag(400, 330, 400, 250);
        p.tap(400, 330);

        // level2: a front background, shade 21 on a dialog
        s = enter(p, 480, 420);
        assertTrue((Boolean) field(s, "frontMap"));
        next(p);
        assertFalse((Boolean) field(s, "frontMap"));
        assertTrue(shown(p, s).endsWith("WinEffect21]"));
        // Level 2 sets bit 4 of the game's story state when its shade appears.
        assertTrue((gl.getStoryState() & 4) != 0);
        GameDialog d = next(p);
        assertEquals("[]", shown(p, s));
        assertEquals(2, gl.characters[5].getLocation());
        assertTrue(String.join("", (String[]) field(d, "dialogArr")).contains("薇拉，18岁，生日是5月18日，血型O"));
        next(p);
        p.tap(400, 360);
        p.tap(400, 330);

        // level4: shade 22; shake, flash, 加文 dies
        s = enter(p, 0, 0, RIGHT, RIGHT, FIRE);
        assertTrue(shown(p, s).endsWith("WinEffect22]"));
        next(p);
        next(p);
        assertTrue(p.find(ScreenShake.class) != null && p.find(ScreenFlash.class) != null);
        // Waits up to 30 frames for the shake to finish before paging on.
        for (int i = 0; i < 30 && p.find(ScreenShake.class) != null; i++)
            p.waitFrames(1);
        // The death is applied only on the page after the shake and flash.
        assertFalse(gl.characters[4].isDead());
        next(p);
        assertTrue(gl.characters[4].isDead());
        next(p);
        p.tap(400, 330);

        // level3: snows, moving animation; camp: dayPassed
        s = enter(p, 620, 160, RIGHT, FIRE);
        assertEquals("[SnowSide]", shown(p, s));
        next(p);
        assertEquals("[SnowTop]", shown(p, s));
        next(p);
        assertEquals("[MobileAnimation]", shown(p, s));
        next(p);
        p.tap(400, 290);
        settled(p);
        // The camp choice calls dayPassed; after the earlier levels this reads day 16.
        assertEquals(16, day(gl));
        // again, row 2: game.save, game.exit
        enter(p, 620, 160, RIGHT, FIRE);
        next(p);
        next(p);
        next(p);
        p.tap(400, 310);
        // Row at y 310 saves and exits to the main menu (type 0); the next line checks the scene
        // is gone and a save can be loaded.
        assertEquals(0, (int) field(p.waitFor(GameMenu.class, 10), "type"));
        assertTrue(p.find(Scene.class) == null && gl.checkLoadGame());
    }
}
