package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zaldelor.game.knightaspiration.GameMusic;
import cn.zaldelor.game.window.GameExit;
import cn.zaldelor.game.window.GameHelpAbout;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameSound;
import cn.zaldelor.game.window.GameText;
import cn.zaldelor.play.Phone;

/** More games, sound, help and about, exit: the main menu's rows. */
@RunWith(RobolectricTestRunner.class)
public class MenuRowsTest {

    /** Taps main menu row i (rows 44 px apart from y 128); the release confirms it. */
    static void row(Phone p, int i) {
        p.tap(400, 150 + 44 * i);
        p.waitFrames(2);
    }

    /** How many of the five volume bars are drawn filled (fillColor 0x33cc33), from the screen. */
    static int bars(Phone p) {
        p.waitFrames(2);
        int n = 0;
        for (int i = 0; i < 5; i++)
            if ((p.screen().getPixel(272 + 48 * i + 20, 265) & 0xffffff) == 0x33cc33)
                n++;
        return n;
    }

    static boolean logged(Phone p, String s) {
        for (String l : p.log())
            if (l.contains(s))
                return true;
        return false;
    }

    @Test
    public void mainMenuRowsOpenTheirWindowsAndExitEndsTheProcess() throws Exception {
        Phone p = Phone.toMenu();
        GameMusic music = p.game().getMusic();
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        // The row asks the host to view the link; nothing is opened.
        row(p, 2);
        assertTrue(logged(p, "intent for another app (nothing opened): android.intent.action.VIEW http://"));
        assertTrue("a tap on a row plays effect 0", logged(p, "sound played: sound 1"));

        // Volume steps of 20 read back through the stream's steps (max 15).
        row(p, 3);
        assertNotNull(p.find(GameSound.class));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(46, music.getVolumeLevel());
        assertEquals("46 rounds up to 3 bars", 3, bars(p));
        p.key(KeyEvent.KEYCODE_4);
        assertEquals("46 - 20 = 26 truncates to step 3 of 15", 20, music.getVolumeLevel());
        assertEquals(1, bars(p));
        p.tap(200, 240);
        assertEquals(0, music.getVolumeLevel());
        assertEquals(0, bars(p));
        MediaPlayer mp = (MediaPlayer) field(music, "bgSound");
        assertFalse("at 0 the music pauses", mp.isPlaying());
        p.tap(600, 240);
        assertTrue(mp.isPlaying());
        assertEquals(20, music.getVolumeLevel());
        for (int i = 0; i < 5; i++)
            p.key(KeyEvent.KEYCODE_6);
        assertEquals("capped at 100", 100, music.getVolumeLevel());
        assertEquals(5, bars(p));
        // The bar count rounds up from a remainder of 5: 45 gives 3, 44 gives 2.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        org.robolectric.Shadows.shadowOf(am).setStreamMaxVolume(100);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 45, 0);
        assertEquals(3, bars(p));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 44, 0);
        assertEquals(2, bars(p));
        org.robolectric.Shadows.shadowOf(am).setStreamMaxVolume(15);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        p.tap(750, 440);
        assertNull(p.find(GameSound.class));

        // Help scrolls between 0 and the text's height less the box's; the corner closes it.
        row(p, 4);
        GameText box = (GameText) field(p.find(GameHelpAbout.class), "ts");
        Method max = GameText.class.getDeclaredMethod("maxOffY");
        max.setAccessible(true);
        int bottom = (Integer) max.invoke(box);
        assertTrue(bottom > 0);
        p.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, field(box, "offY"));
        p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(GameText.TXT_H, field(box, "offY"));
        p.drag(400, 380, 400, 60);
        p.drag(400, 380, 400, 60);
        assertEquals(bottom, field(box, "offY"));
        p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(bottom, field(box, "offY"));
        p.drag(400, 100, 400, 200);
        assertEquals(bottom - 100, field(box, "offY"));
        p.tap(750, 440);
        assertNull(p.find(GameHelpAbout.class));
        // About: its own text; back closes.
        row(p, 5);
        GameText about = (GameText) field(p.find(GameHelpAbout.class), "ts");
        assertTrue(((String) field(about, "text")).contains("关于游戏"));
        p.key(KeyEvent.KEYCODE_BACK);
        assertNull(p.find(GameHelpAbout.class));

        // Back and the bottom-right corner return; key 0 ends the process.
        row(p, 6);
        assertNotNull(p.find(GameExit.class));
        p.key(KeyEvent.KEYCODE_BACK);
        assertNull(p.find(GameExit.class));
        row(p, 6);
        p.tap(750, 440);
        assertNull(p.find(GameExit.class));
        assertNotNull(p.find(GameMenu.class));
        assertFalse(p.ended());
        row(p, 6);
        p.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertTrue(p.ended());
    }
}
