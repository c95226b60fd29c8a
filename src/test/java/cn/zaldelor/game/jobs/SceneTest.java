/*
 * Plays one day of work inside a scene, then a day where high pressure stops the work, then checks
 * the scene's icons and leaving back to the map. The static helpers newGame, settled, next, tip,
 * day and work are package-visible, and MapTest imports newGame and settled. Each wait is bounded
 * by a frame or key count, so a stuck screen shows up as a failed assertion or a null.
 */
package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.*;
import cn.zaldelor.play.Phone;

/** A scene: loading, today's work, pressure, icons, leaving. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;

    /** A new game, past the prologue, on the settled map. */
    static Phone newGame(Phone p) {
        // From the main menu, one fire opens the character carousel and a second confirms the
        // character shown.
        p.key(FIRE);
        p.key(FIRE);
        p.waitFor(GameDialog.class, 40);
        // At most ten fires to get through the prologue dialogs.
        for (int i = 0; i < 10 && p.find(GameDialog.class) != null; i++)
            p.key(FIRE);
        p.waitFor(GameTip.class, 10);
        p.key(FIRE);
        return settled(p);
    }

    static Phone settled(Phone p) {
        // The map can still have child windows open; waits up to 60 frames for them to close.
        GameMap m = p.waitFor(GameMap.class, 60);
        for (int i = 0; i < 60 && m.getChilds() != null && !m.getChilds().isEmpty(); i++)
            p.waitFrames(1);
        return p;
    }

    /** Fire until this dialog is gone; the next one, if any. */
    static GameDialog next(Phone p) {
        GameDialog d = p.find(GameDialog.class);
        for (int i = 0; i < 8 && p.windows().contains(d); i++)
            p.key(FIRE);
        // Gives the game time to open a following dialog before looking for one.
        p.waitFrames(2);
        return p.find(GameDialog.class);
    }

    static String tip(Phone p) throws Exception {
        return ((String[]) field(p.find(GameTip.class), "tips"))[0];
    }

    static int day(GameMainLogic gl) {
        return gl.getCalendar().get(Calendar.DAY_OF_MONTH);
    }

    static Work work(GameMainLogic gl, int id) {
        for (Object o : gl.getWorks())
            if (((Work) o).getId() == id)
                return (Work) o;
        // Null when no work has that id.
        return null;
    }

    @Test
    public void workThenPressureThenLeave() throws Exception {
        Phone p = newGame(Phone.toMenu());
        GameMainLogic gl = p.game();
        GameNPC c = gl.getPlayer().getCharacter();
        Work w = work(gl, 1);
        // Taking the harness lock keeps these three changes together for any code that takes the
        // same lock.
        synchronized (p.lock()) {
            // work 1 (point 0, daily, twice) ordered from today
            w.setStartup(gl.getGameTimeInMillis() - w.getReviewDays() * 86400000L);
            gl.getPlayer().order(w);
            w.setStatus(2);
        }
        // fire on the map: loading, level0, fade-in, the work, no story
        p.key(FIRE);
        assertNotNull(p.find(GameLoad.class));
        assertNotNull(p.waitFor(GameActionResult.class, 60));
        assertEquals(0, gl.getScene().getLevel());
        assertNull(p.find(GameDialog.class));
        // {0, 4}, {6, 3}, {16, 60}, {17, 80} on 30, 5, 40, 60
        assertEquals("1 34 8 100 140", w.getFinished() + " " + c.getProp(0) + " " + c.getProp(6) + " " + c.getProp(16) + " " + c.getProp(17));
        p.tap(400, 450);
        settled(p);
        // The new game starts on June 15, so one worked day moves it to the 16th.
        assertEquals(16, day(gl));

        // the 16th: pressure 500 stops the work: the story, tip 152
        c.setProp(16, 500);
        p.key(FIRE);
        p.waitFor(GameTip.class, 60);
        // Joins the tip and the finished count, so the expected value is tip 152's text followed
        // by 1. That means the work did not advance.
        assertEquals(GameMainLogic.getString(152) + 1, tip(p) + w.getFinished());
        assertNull(p.find(GameActionResult.class));
        p.tap(400, 450);
        // At most ten fires until the story choices appear.
        for (int i = 0; i < 10 && p.find(GameStoryChoices.class) == null; i++)
            p.key(FIRE);

        // the icons: system hub, in-game menu
        p.tap(670, 40);
        assertEquals(0, (int) field(p.find(GameSystem.class), "uiType"));
        p.key(KeyEvent.KEYCODE_BACK);
        p.tap(760, 40);
        assertEquals(1, (int) field(p.find(GameMenu.class), "type"));
        p.key(KeyEvent.KEYCODE_BACK);

        // leave (the last row): the map, the same day
        for (int i = 0; i < 4; i++)
            p.tap(400, 360);
        p.tap(400, 330);
        settled(p);
        assertEquals(16, day(gl));
        // Leaving does not spend a day, and the map ends up as the top window.
        assertSame(p.find(GameMap.class), gl.getTopWin());
    }
}
