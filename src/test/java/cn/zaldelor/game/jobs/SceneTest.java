package cn.zaldelor.game.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameActionResult;
import cn.zaldelor.game.window.GameDialog;
import cn.zaldelor.game.window.GameLoad;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameStoryChoices;
import cn.zaldelor.game.window.GameSystem;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.play.Phone;

/** J11 a scene: loading, today's work and its rewards, too much pressure, leaving, the icons. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;

    /** A new game with the first character, past the prologue, on a settled map. */
    static Phone newGame() {
        Phone p = Phone.toMenu();
        p.key(FIRE);
        p.key(FIRE);
        p.waitFor(GameDialog.class, 40);
        for (int i = 0; i < 10 && p.find(GameDialog.class) != null; i++)
            p.key(FIRE);
        p.waitFor(GameTip.class, 10);
        p.key(FIRE);
        return settled(p);
    }

    static Phone settled(Phone p) {
        GameMap m = p.waitFor(GameMap.class, 60);
        for (int i = 0; i < 60 && m.getChilds() != null && !m.getChilds().isEmpty(); i++)
            p.waitFrames(1);
        return p;
    }

    /** A private field of o or of a class above it. */
    static Object f(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            for (Field x : c.getDeclaredFields())
                if (x.getName().equals(name)) {
                    x.setAccessible(true);
                    return x.get(o);
                }
    }

    static int day(GameMainLogic gl) {
        return gl.getCalendar().get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void todaysWorkIsDoneThenPressureStopsItAndLeavingKeepsTheDay() throws Exception {
        Phone p = newGame();
        GameMainLogic gl = p.game();
        GameNPC c = gl.getPlayer().getCharacter();
        Work w = null;
        synchronized (p.lock()) {
            // work 1 (王都剧场, point 0, every day, twice) ordered so that it starts today
            for (Object o : gl.getWorks())
                if (((Work) o).getId() == 1)
                    w = (Work) o;
            w.setStartup(gl.getGameTimeInMillis() - w.getReviewDays() * 86400000L);
            gl.getPlayer().order(w);
            w.setStatus(2);
        }
        assertSame(w, gl.getPlayer().getTodayWork());

        // fire on the map: the loading bar, level0.luac, the fade-in, then the work instead of the story
        p.key(FIRE);
        assertNotNull(p.find(GameLoad.class));
        GameActionResult r = p.waitFor(GameActionResult.class, 60);
        assertNotNull(r);
        assertEquals(0, p.find(Scene.class).getLevel());
        assertSame(p.find(Scene.class), gl.getScene());
        assertNull(p.find(GameDialog.class));
        assertEquals(1, w.getFinished());
        // rewards {0, 4}, {6, 3}, {16, 60}, {17, 80} on 30, 5, 40, 60
        assertEquals(34, c.getProp(0));
        assertEquals(8, c.getProp(6));
        assertEquals(100, c.getProp(16));
        assertEquals(140, c.getProp(17));

        // closing the result ends the day: fade-out, the map on the 16th
        p.tap(400, 450);
        settled(p);
        assertEquals(16, day(gl));
        assertSame(p.find(GameMap.class), gl.getTopWin());

        // the 16th is a work day too, but pressure at 500 stops the work: the story and tip 152
        c.setProp(16, 500);
        p.key(FIRE);
        GameTip tip = p.waitFor(GameTip.class, 60);
        assertNotNull(tip);
        assertEquals(GameMainLogic.getString(152), ((String[]) f(tip, "tips"))[0]);
        assertEquals(1, w.getFinished());
        assertNull(p.find(GameActionResult.class));
        p.tap(400, 450);
        for (int i = 0; i < 10 && p.find(GameStoryChoices.class) == null; i++)
            p.key(FIRE);
        GameStoryChoices ch = p.waitFor(GameStoryChoices.class, 10);
        assertNotNull(ch);

        // the scene's icons work under the choices: the system hub and the in-game menu
        p.tap(670, 40);
        assertEquals(0, ((Number) f(p.find(GameSystem.class), "uiType")).intValue());
        p.key(KeyEvent.KEYCODE_BACK);
        assertNull(p.find(GameSystem.class));
        p.tap(760, 40);
        assertEquals(1, ((Number) f(p.find(GameMenu.class), "type")).intValue());
        p.key(KeyEvent.KEYCODE_BACK);
        assertNull(p.find(GameMenu.class));

        // leave (the last row, after scrolling by the arrow): the map, the same day
        for (int i = 0; i < 4; i++)
            p.tap(400, 360);
        p.tap(400, 330);
        settled(p);
        assertEquals(16, day(gl));
        assertSame(p.find(GameMap.class), gl.getTopWin());
    }
}
