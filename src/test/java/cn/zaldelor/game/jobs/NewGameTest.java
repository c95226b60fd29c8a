package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameActorSelect;
import cn.zaldelor.game.window.GameDialog;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.play.Phone;

/** New game without a save: the character carousel, then the player, the date, works, actor<id>.luac and the map. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

    /** A drag across the carousel, then the frames its slide (80 px a frame) takes. */
    static Object dragTo(Phone p, GameActorSelect s, int x1, int x2) throws Exception {
        p.drag(x1, 240, x2, 240);
        p.waitFrames(14);
        return field(s, "npc");
    }

    @Test
    public void carouselDragsWrapsClosesAndConfirmStartsTheGameOnTheMap() throws Exception {
        Phone p = Phone.toMenu();
        GameMainLogic gl = p.game();
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        GameActorSelect s = p.find(GameActorSelect.class);
        assertNotNull(s);
        assertSame(gl.characters[0], field(s, "npc"));
        // 150 px springs back; past 200 px the next (left) or previous (right) one comes, wrapping
        assertSame(gl.characters[0], dragTo(p, s, 600, 450));
        assertSame(gl.characters[1], dragTo(p, s, 600, 200));
        assertSame(gl.characters[2], field(s, "nextNpc"));
        assertSame(gl.characters[0], dragTo(p, s, 200, 600));
        assertSame(gl.characters[5], dragTo(p, s, 200, 600));
        assertSame(gl.characters[4], field(s, "preNpc"));
        // back closes without choosing
        p.key(KeyEvent.KEYCODE_BACK);
        assertNull(p.find(GameActorSelect.class));
        assertNull(gl.getPlayer());

        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        s = p.find(GameActorSelect.class);
        dragTo(p, s, 600, 200);
        p.tap(40, 440);
        assertNull(p.find(GameActorSelect.class));
        assertSame(gl.characters[1], gl.getPlayer().getCharacter());
        assertTrue(gl.characters[1].isPlayer());
        // without a form the name and birthday come from the first character
        assertEquals(gl.characters[0].getName(), gl.getPlayer().getCharacter().getName());

        Calendar c = gl.getCalendar();
        assertEquals(1012, c.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, c.get(Calendar.MONTH));
        assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(gl.getStartTimeMillis(), gl.getGameTimeInMillis());
        for (int i = 0; i < 8; i++)
            assertTrue((gl.getStyle(i) & 0x0f) < 10);
        // generateWork offers each row of WORKS once: all seven here
        Set<Integer> ids = new HashSet<Integer>();
        for (Object o : gl.getWorks())
            ids.add((int) ((Work) o).getId());
        assertEquals(7, gl.getWorks().size());
        assertEquals(7, ids.size());
        // actor1.luac gave the starting bag and marked story state bit 1
        assertTrue(gl.getPlayer().getItemNum(1) > 0);
        assertEquals(1, gl.getStoryState() & 1);

        // the map opens with the story check: gStory runs its prologue when the opening effect ends
        GameMap map = p.find(GameMap.class);
        assertNotNull(map);
        assertTrue((Boolean) field(map, "checkStory"));
        assertNotNull(p.waitFor(GameDialog.class, 40));
        assertEquals(2, gl.getStoryState() & 2);
    }
}
