package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static cn.zaldelor.game.jobs.SceneTest.newGame;
import static cn.zaldelor.game.jobs.SceneTest.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameSystem;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.play.Phone;

/** The map: points, heads, arrow keys, drag, property panel, icons, the day-passed tip, tap and tap again. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    static int key(Phone p, GameMap m, int code) throws Exception {
        p.key(code);
        p.waitFrames(6);
        return (int) field(m, "selected");
    }

    /** Each head sits at its character's location; the player has none. */
    static void heads(GameMainLogic gl, GameMap m) throws Exception {
        Vector heads = (Vector) field(m, "smallHead");
        assertEquals(5, heads.size());
        for (Object o : heads) {
            int data = (Integer) o, id = data >> 16 & 0xff;
            assertTrue(id != gl.getPlayer().getCharacter().getId());
            assertEquals(gl.characters[id].getLocation(), data >> 24 & 0xff);
        }
    }

    @Test
    public void mapSelectsScrollsShowsPanelAndIconsAndLoadsTheLevel() throws Exception {
        Phone p = newGame(Phone.toMenu());
        GameMainLogic gl = p.game();
        GameMap m = p.find(GameMap.class);
        assertEquals(5, ((long[]) field(m, "points")).length);
        heads(gl, m);

        // arrows: the nearest point within 45 degrees that way; none there keeps the selection
        assertEquals(2, key(p, m, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, key(p, m, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(0, key(p, m, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, key(p, m, KeyEvent.KEYCODE_DPAD_DOWN));
        key(p, m, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(p, m, KeyEvent.KEYCODE_DPAD_UP);
        // point 3 (1040, 320) lies off screen: the map scrolls to it within the 1200x720 background
        assertEquals(3, key(p, m, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(-400, (int) field(m, "offX"));
        assertEquals(-80, (int) field(m, "offY"));

        // a drag scrolls, never past the background's edges, and selects nothing
        p.drag(100, 100, 700, 400);
        assertEquals(0, (int) field(m, "offX"));
        assertEquals(0, (int) field(m, "offY"));
        p.drag(700, 400, 100, 60);
        assertEquals(-400, (int) field(m, "offX"));
        assertEquals(-240, (int) field(m, "offY"));
        assertEquals(3, (int) field(m, "selected"));

        // the top-left strip slides the property panel in
        Player pl = gl.getPlayer();
        for (int i = 0; i < 80 && (int) field(pl, "offY") != -50; i++)
            p.waitFrames(1);
        assertEquals(-50, (int) field(pl, "offY"));
        p.tap(100, 20);
        p.waitFrames(5);
        assertEquals(0, (int) field(pl, "offY"));

        // the icons: the system hub, then the in-game menu
        p.tap(680, 30);
        assertEquals(0, (int) field(p.find(GameSystem.class), "uiType"));
        p.key(KeyEvent.KEYCODE_BACK);
        assertNull(p.find(GameSystem.class));
        p.tap(760, 30);
        GameMenu menu = p.find(GameMenu.class);
        assertEquals(1, (int) field(menu, "type"));
        p.key(KeyEvent.KEYCODE_BACK);
        assertFalse(p.windows().contains(menu));

        // the map after a day (as a scene opens it on leaving): a finished work's tip, then the story check
        Work w = (Work) gl.getWorks().elementAt(0);
        synchronized (p.lock()) {
            w.setStatus(2);
            w.setFinished(w.getPeriod());
            m.close();
            gl.loadGameMap(true, true);
        }
        assertNotNull(p.waitFor(GameTip.class, 20));
        assertEquals(16, gl.getCalendar().get(Calendar.DAY_OF_MONTH));
        assertTrue(String.join("", (String[]) field(p.find(GameTip.class), "tips")).startsWith(w.getName()));
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        m = settled(p).find(GameMap.class);
        heads(gl, m);

        // a tap selects a point, a second tap on it loads its level
        p.tap(620, 160);
        assertEquals(1, (int) field(m, "selected"));
        p.tap(620, 160);
        Scene s = p.waitFor(Scene.class, 60);
        assertNotNull(s);
        assertEquals(1, s.getLevel());
        assertFalse(gl.contains(m));
        // every point's level script is there
        for (int i = 0; i < 5; i++)
            assertNotNull(gl.getLuaState().loadByteCodeFromResource("level" + i + ".luac", gl.getLuaState().getEnvironment()));
    }
}
