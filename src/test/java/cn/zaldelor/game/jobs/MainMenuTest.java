/*
 * Drives the app from launch to the main menu, checks its seven rows, its selection wrapping both
 * ways, that input locked by game code is dropped, and that row 4 opens help. It then builds a
 * logo list by hand and steps GameTitle's draw through its process stages. The field helper, which
 * reads or writes private state by reflection, is shared with the other tests in this package.
 */
package cn.zaldelor.game.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.engine.GameCanvas;
import cn.zaldelor.game.knightaspiration.GameActivity;
import cn.zaldelor.game.window.GameHelpAbout;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameTitle;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.LuaTableImpl;
import cn.zaldelor.play.Phone;

/** Start and title, main menu: from GameCMActivity through the title to the menu's keys. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** A private field of o or its superclasses; with a value, set to it first. */
    static Object field(Object o, String name, Object... value) throws Exception {
        // Walks from the object's class up through its superclasses; a name found nowhere ends in
        // a NullPointerException once the chain passes Object.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    // Needed because the fields read here are private.
                    f.setAccessible(true);
                    if (value.length > 0)
                        f.set(o, value[0]);
                    // Returns the value after any set, so the setter form yields the new value.
                    return f.get(o);
                }
    }

    @Test
    public void launcherReachesTheMenuWhoseKeysMoveWrapAndAct() throws Exception {
        Phone p = Phone.toMenu();
        assertEquals(GameActivity.class, p.top().getClass());
        assertNull(p.find(GameTitle.class));
        GameMenu menu = p.find(GameMenu.class);
        Vector rows = (Vector) field(menu, "items");
        assertEquals(7, rows.size());
        assertEquals(0, ((Byte) field(menu, "menuSelected")).intValue());

        // Up from row 0 wraps to row 6, the last of the seven.
        p.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(6, ((Byte) field(menu, "menuSelected")).intValue());
        // Down from row 6 wraps back to row 0.
        p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, ((Byte) field(menu, "menuSelected")).intValue());
        // while game code locks the input, a key does not reach the menu
        p.game().getGameView().lockKeyInput();
        p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        p.game().getGameView().unLockKeyInput();
        // Still 0, because the down key arrived while input was locked.
        assertEquals(0, ((Byte) field(menu, "menuSelected")).intValue());
        // Four downs from row 0 land on row 4.
        for (int i = 0; i < 4; i++)
            p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // row 4 is help
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.find(GameHelpAbout.class));

        // logos: an animation from action 0, frame 0 plays, alone or with a colour, and the image
        // after it gets its whole interval
        LuaTable ani = new LuaTableImpl(), group = new LuaTableImpl(), logos = new LuaTableImpl(), ui = new LuaTableImpl();
        // Keys start at 1, as in a Lua array: ani holds a file name and a number.
        ani.rawset(1L, "A_Action.xani");
        ani.rawset(2L, 0L);
        group.rawset(1L, 0L);
        group.rawset(2L, ani);
        logos.rawset(1L, ani);
        logos.rawset(2L, "logo1.png");
        // The list has three entries: ani alone, an image name, and group, which pairs a number
        // with the same ani.
        logos.rawset(3L, group);
        ui.rawset("Logos", logos);
        GameTitle title = new GameTitle();
        title.init(ui);
        // An 800x480 bitmap, the same size the other tests tap on.
        GameCanvas g = new GameCanvas(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)), 800, 480);
        title.draw(g);
        assertEquals(0, field(title, "process"));
        // Lets the first stage's time run out, then draws until process leaves 0.
        Thread.sleep(2100);
        while (field(title, "process").equals(0))
            title.draw(g);
        title.draw(g);
        assertEquals(1, field(title, "process"));
        // Sets process to 2 directly, then checks that one draw keeps it there.
        field(title, "process", 2);
        title.draw(g);
        assertEquals(2, field(title, "process"));
    }
}
