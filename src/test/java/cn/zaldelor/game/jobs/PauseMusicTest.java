package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.GameMusic;
import cn.zaldelor.game.util.TMDebug;
import cn.zaldelor.game.window.GamePause;
import cn.zaldelor.play.Phone;

/** Pause on focus loss, music and sounds, debug overlay. */
@RunWith(RobolectricTestRunner.class)
public class PauseMusicTest {

    static int count(Phone p, Class<?> cls) {
        int n = 0;
        for (Object w : p.windows())
            if (cls.isInstance(w))
                n++;
        return n;
    }

    /** A canvas that keeps the strings drawn. */
    static ICanvas strings(final List<String> drawn) {
        return (ICanvas) Proxy.newProxyInstance(ICanvas.class.getClassLoader(), new Class[] {ICanvas.class},
                (proxy, m, a) -> {
                    if (m.getName().equals("drawString"))
                        drawn.add((String) a[0]);
                    return null;
                });
    }

    @Test
    public void focusLossPausesMusicShowsPauseAndSoundsPlay() throws Exception {
        Phone p = Phone.toMenu();
        GameMusic music = p.game().getMusic();
        // The title music from assets plays; the effect list from gameTitle is loaded.
        assertEquals("title.mid", field(music, "bgFileName"));
        MediaPlayer mp = (MediaPlayer) field(music, "bgSound");
        assertTrue(mp.isPlaying());
        assertEquals(1, ((int[]) field(music, "sounds")).length);

        // Losing focus pauses the music and shows one pause window, however often.
        p.focus(false);
        p.focus(false);
        assertFalse(mp.isPlaying());
        assertEquals(1, count(p, GamePause.class));
        assertEquals(p.find(GamePause.class), p.game().getGamePause());
        p.waitFrames(2);
        // Regaining focus resumes the music; the pause stays until key 1 closes it.
        p.focus(true);
        assertTrue(mp.isPlaying());
        assertNotNull(p.find(GamePause.class));
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.find(GamePause.class));
        p.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        assertNull(p.find(GamePause.class));
        // The bottom-right corner (below y 450) closes it too.
        p.focus(false);
        p.focus(true);
        p.tap(750, 440);
        assertNotNull(p.find(GamePause.class));
        p.tap(750, 465);
        assertNull(p.find(GamePause.class));

        // Music stopped reads volume 0 and play() cannot restart it until a track is loaded
        // again; the same track loaded again plays.
        music.stop();
        assertFalse(mp.isPlaying());
        assertEquals(0, music.getVolumeLevel());
        music.loadSound("title.mid");
        music.play();
        assertTrue(((MediaPlayer) field(music, "bgSound")).isPlaying());

        // The overlay over the game view: memory, frames per second, last key and size.
        List<String> drawn = new ArrayList<String>();
        TMDebug.paintDebug(strings(drawn), 53);
        assertTrue(drawn.get(0).endsWith("KB."));
        assertEquals("keyCode: 53", drawn.get(drawn.size() - 2));
        assertEquals("800x480px", drawn.get(drawn.size() - 1));
        // 300 frames in 10240 ms is 30.0 fps; under 1024 ms no rate is shown, key 0 is not shown.
        drawn.clear();
        TMDebug.paintDebug(strings(drawn), 0, 800, 480, 300, 10240);
        assertEquals("30.0fps", drawn.get(1));
        drawn.clear();
        TMDebug.paintDebug(strings(drawn), 0, 800, 480, 3, 1000);
        assertEquals(2, drawn.size());
    }
}
