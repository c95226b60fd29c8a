/*
 * Saves through the system hub's save cell and loads from the title menu. Filling every saved
 * field with values that depend on s, then comparing the save file's bytes, shows that a load
 * restores all of them. Starting a new game with a save asks first. OK deletes the save and resets
 * the characters.
 */
package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static cn.zaldelor.game.jobs.SceneTest.newGame;
import static cn.zaldelor.game.jobs.SystemHubTest.tip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Item;
import cn.zaldelor.game.game.Plan;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameActorSelect;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameSystem;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.play.Phone;

/** Load, save (the hub's save cell), the round trip of every field saved, and a new game with a save. */
@RunWith(RobolectricTestRunner.class)
public class LoadSaveTest {

    /**
     * The file sits in the app's files directory. null means no save exists yet.
     */
    static byte[] save(Phone p) throws Exception {
        File file = p.top().getFileStreamPath("TM_SuperStarS1");
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** Gives every field saveGame writes a value that depends on s (1 or 2). */
    static void fill(GameMainLogic gl, int s) throws Exception {
        // Each value differs between s = 1 and s = 2. A field that a load failed to restore would
        // therefore change the bytes written by the next save.
        gl.setStoryState(s == 1 ? 0x55 : 0x22);
        // in the years 1000-1099, which the property panel draws
        field(gl, "gameTimeInMillis", -30000000000000L + s * 86400000L);
        field(gl, "startTimeMillis", -30100000000000L - s * 777L);
        byte[] style = (byte[]) field(gl, "style");
        for (int i = 0; i < style.length; i++)
            style[i] = (byte) (s * 16 + i);
        Vector works = gl.getWorks();
        // With s = 2 the in-memory list is one work shorter than the saved one, so the size of 7
        // checked after the load must come from the save.
        if (s == 2)
            works.removeElementAt(0);
        for (int i = 0; i < works.size(); i++) {
            Work w = (Work) works.elementAt(i);
            w.setStartup(s * 100000L + i);
            w.setStatus((s + i) % 3);
            w.setFinished((byte) (s + i));
        }
        for (int i = 0; i < 6; i++) {
            GameNPC n = (GameNPC) gl.characters[i];
            n.setLocation((byte) (s + i));
            n.setFriendliness(s * 10 + i);
            n.setMet(s == 1);
            n.setStoryState((byte) (s * 6 + i));
            n.setDead(s == 2);
            n.setSex(s + i);
            n.setAge(s * 20 + i);
            n.setBirthday(s + "/" + i);
            n.setBloodtype("T" + s);
            for (int k = 0; k < 20; k++)
                n.setProp(k, k >= 8 && k <= 15 ? s + i : s * 100 + k + i);
            for (int k = 8; k <= 15; k++) {
                n.setStyle(k, s * 3);
                n.addExp(k, s * 1000);
            }
            n.setStylePopularity((short) (s * 7 + i));
        }
        // For s = 2 the player flag moves to character 3. The load must move it back to character
        // 0.
        gl.characters[0].setPlayer(s == 1);
        gl.characters[3].setPlayer(s == 2);
        Player p = gl.getPlayer();
        p.setDay30Limited(s == 2);
        p.setGoldnote(s * 1000 + 7);
        field(p, "styleChangeTime", s * 99L);
        // The bag and equipment are emptied first, so only cell s holds an item. For s = 1 that
        // item has a count of 3.
        Arrays.fill(p.getBag(), null);
        p.getBag()[s] = Item.getItem(s);
        p.getBag()[s].setCount((byte) (s + 2));
        Arrays.fill(p.getEquips(), null);
        p.getEquips()[s] = Item.getItem(4 + s);
        p.getPlans().removeAllElements();
        // s plans, each with its own time and work.
        for (int j = 0; j < s; j++) {
            Plan plan = new Plan();
            plan.setDatetime(s * 5000L + j);
            plan.setWork(j + 1, s);
            p.getPlans().addElement(plan);
        }
    }

    /** From the map, once its opening effect is over: the in-game menu's "back to the title" row, OK. */
    static void toTitleMenu(Phone p) {
        GameMap m = p.find(GameMap.class);
        // Waits up to 40 frames for the map's child windows to close.
        for (int i = 0; i < 40 && m.getChilds() != null && !m.getChilds().isEmpty(); i++)
            p.waitFrames(1);
        // The top-right corner opens the in-game menu. Four steps down reach "back to the title".
        // SOFT_LEFT is the tip's OK.
        p.tap(760, 30);
        for (int i = 0; i < 4; i++)
            p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        p.key(KeyEvent.KEYCODE_SOFT_LEFT);
        p.waitFrames(2);
    }

    @Test
    public void saveCellAndLoadBringEveryFieldBackAndNewGameAsksFirst() throws Exception {
        Phone p = Phone.toMenu();
        GameMainLogic gl = p.game();
        // Load without a save: a tip says so
        p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // With no save file, Load only shows tip 10 and opens no map.
        assertEquals(GameMainLogic.getString(10), tip(p));
        assertNull(p.find(GameMap.class));
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(p.find(GameTip.class));

        // a new game, past the prologue and its tip
        p.key(KeyEvent.KEYCODE_DPAD_UP);
        newGame(p);

        // The hub's save cell saves at once when there is no save ...
        p.tap(680, 30);
        assertEquals(0, (int) field(p.find(GameSystem.class), "uiType"));
        synchronized (p.lock()) {
            fill(gl, 1);
        }
        p.tap(210, 350);
        assertEquals(GameMainLogic.getString(13), tip(p));
        byte[] saved = save(p);
        assertNotNull(saved);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // ... and asks first when there is one: cancel keeps it, OK overwrites it
        gl.getPlayer().setGoldnote(1008);
        p.tap(210, 350);
        assertEquals(GameMainLogic.getString(12), tip(p));
        // SOFT_RIGHT cancels the overwrite, so the file keeps the bytes of the first save.
        p.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        assertNull(p.find(GameTip.class));
        assertArrayEquals(saved, save(p));
        p.tap(210, 350);
        p.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals(GameMainLogic.getString(13), tip(p));
        assertFalse(Arrays.equals(saved, save(p)));
        saved = save(p);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        p.key(KeyEvent.KEYCODE_BACK);
        assertNull(p.find(GameSystem.class));

        // Every field changed, back to the title, load: saving again writes the same bytes
        synchronized (p.lock()) {
            fill(gl, 2);
        }
        toTitleMenu(p);
        // Kept so that the check below can show the load opened a new map.
        GameMap old = p.find(GameMap.class);
        p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        GameMap map = p.find(GameMap.class);
        assertTrue(map != old && map != null);
        assertFalse((Boolean) field(map, "checkStory"));
        // The loaded game time must also be set on the calendar.
        assertEquals(gl.getGameTimeInMillis(), gl.getCalendar().getTimeInMillis());
        assertEquals(7, gl.getWorks().size());
        assertTrue(gl.characters[0].isPlayer());
        assertEquals(gl.characters[0], gl.getPlayer().getCharacter());
        synchronized (p.lock()) {
            // Saving right after the load must reproduce the last save byte for byte, which covers
            // every field fill changed.
            gl.saveGame();
        }
        assertArrayEquals(saved, save(p));

        // A new game with a save: the tip asks; cancel keeps the save, OK deletes it and opens the carousel
        toTitleMenu(p);
        // On the title screen the first row, New Game, is selected. With a save present it shows
        // tip 8 instead of the carousel.
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(GameMainLogic.getString(8), tip(p));
        p.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        assertNull(p.find(GameTip.class));
        assertNull(p.find(GameActorSelect.class));
        // Cancelling left the save in place.
        assertTrue(gl.checkLoadGame());
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        p.key(KeyEvent.KEYCODE_SOFT_LEFT);
        // OK deleted the save before the carousel opened.
        assertFalse(gl.checkLoadGame());
        assertNotNull(p.find(GameActorSelect.class));
        // the characters start afresh
        assertFalse(gl.characters[0].isPlayer());
        assertEquals(-1, gl.characters[2].getLocation());
        assertEquals(0, gl.characters[2].getFriendliness());
    }
}
