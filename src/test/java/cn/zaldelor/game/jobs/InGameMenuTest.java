package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static cn.zaldelor.game.jobs.MenuRowsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.window.GameDialog;
import cn.zaldelor.game.window.GameExit;
import cn.zaldelor.game.window.GameHelpAbout;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameSound;
import cn.zaldelor.game.window.GameStoryChoices;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.play.Phone;

/** The in-game menu (GameMenu type 1), opened from the map and from a scene. */
@RunWith(RobolectricTestRunner.class)
public class InGameMenuTest {

    /** The in-game menu, or null. */
    static GameMenu inGame(Phone p) throws Exception {
        GameMenu m = p.find(GameMenu.class);
        return m != null && (Integer) field(m, "type") == 1 ? m : null;
    }

    /** Presses fire until a window of this class is open (dialogs and tips go by). */
    static void fireUntil(Phone p, Class<?> cls) {
        for (int i = 0; i < 30 && p.find(cls) == null; i++) {
            p.key(KeyEvent.KEYCODE_DPAD_CENTER);
            p.waitFrames(5);
        }
    }

    @Test
    public void inGameMenuRowsFromTheMapAndBackToTitleFromAScene() throws Exception {
        Phone p = Phone.toMenu();
        // A new game: the carousel, its first character, the map with its prologue and tip.
        row(p, 0);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.waitFor(GameMap.class, 50));
        p.waitFor(GameDialog.class, 50);
        while (p.find(GameDialog.class) != null || p.find(GameTip.class) != null) {
            p.key(KeyEvent.KEYCODE_DPAD_CENTER);
            p.waitFrames(5);
        }

        p.tap(760, 30);
        GameMenu menu = inGame(p);
        assertEquals(6, ((Vector) field(menu, "items")).size());
        row(p, 1);
        assertNull("continue closes it", inGame(p));
        p.tap(760, 30);
        row(p, 2);
        assertNotNull(p.find(GameSound.class));
        p.key(KeyEvent.KEYCODE_BACK);
        row(p, 3);
        assertNotNull(p.find(GameHelpAbout.class));
        p.key(KeyEvent.KEYCODE_BACK);
        row(p, 5);
        assertNotNull(p.find(GameExit.class));
        p.key(KeyEvent.KEYCODE_BACK);
        assertNotNull(inGame(p));
        // Back to title, cancelled: the menu stays.
        row(p, 4);
        assertNotNull(p.find(GameTip.class));
        p.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        assertNull(p.find(GameTip.class));
        row(p, 1);

        // In a scene: the menu from the top-right corner, back to title with OK.
        p.tap(200, 200);
        p.tap(200, 200);
        assertNotNull(p.waitFor(Scene.class, 100));
        // The level's own music from assets plays in the scene.
        assertEquals("L_Music.mid", field(p.game().getMusic(), "bgFileName"));
        assertTrue(((MediaPlayer) field(p.game().getMusic(), "bgSound")).isPlaying());
        fireUntil(p, GameStoryChoices.class);
        p.tap(760, 30);
        assertNotNull(inGame(p));
        row(p, 4);
        p.key(KeyEvent.KEYCODE_SOFT_LEFT);
        p.waitFrames(2);
        assertNull(p.find(Scene.class));
        assertEquals(0, field(p.find(GameMenu.class), "type"));
    }
}
