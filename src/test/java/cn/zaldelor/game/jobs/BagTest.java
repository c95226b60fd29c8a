package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static cn.zaldelor.game.jobs.SystemHubTest.open;
import static cn.zaldelor.game.jobs.SystemHubTest.tap;
import static cn.zaldelor.game.jobs.SystemHubTest.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Item;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameSystem;
import cn.zaldelor.play.Phone;

/** Equipment and bag: equip, unequip, use, move, sort, details, discard, the stat preview. */
@RunWith(RobolectricTestRunner.class)
public class BagTest {

    /** Taps bag cell i (a second time if the first only selected it) and its menu's row. */
    static void act(Phone p, int i, int row) throws Exception {
        tap(p, 40 + 65 * i, 230);
        if (!field(p.find(GameMenu.class), "type").equals(2))
            tap(p, 40 + 65 * i, 230);
        tap(p, 400, 50 + 30 * row);
    }

    @Test
    public void bagEquipsUsesMovesSortsAndDiscards() throws Exception {
        Phone p = SystemHubTest.toHub();
        Player pl = p.game().getPlayer();
        GameNPC me = pl.getCharacter();
        Item[] bag = pl.getBag();
        Item[] equips = pl.getEquips();
        open(p, 2, 1);
        // the starting bag: bread x3, herb, amulet (slot 3: singing +6, eloquence +2)
        Item amulet = bag[2];
        assertEquals(7, amulet.getItemId());

        // with its menu open the stat preview compares the item with its slot; equip adds stats
        tap(p, 170, 230);
        tap(p, 170, 230);
        assertTrue(String.join("", (String[]) field(p.find(GameSystem.class), "strInfo")).contains("+6"));
        tap(p, 400, 50);
        assertSame(amulet, equips[3]);
        assertNull(bag[2]);
        assertEquals(41, me.getProp(1));
        assertEquals(22, me.getProp(2));

        // unequip from the slot's menu: back to the first free cell, stats back; a release above
        // the menu's first row picks nothing
        tap(p, 135, 140);
        tap(p, 135, 140);
        tap(p, 400, 5);
        assertEquals((byte) 0, field(p.find(GameMenu.class), "menuSelected"));
        tap(p, 400, 50);
        assertNull(equips[3]);
        assertSame(amulet, bag[2]);
        assertEquals(35, me.getProp(1));

        // use a bread: fatigue 60 - 60, one fewer
        act(p, 0, 0);
        assertEquals("使用成功", tip(p));
        tap(p, 400, 240);
        assertEquals(0, me.getProp(17));
        assertEquals(2, bag[0].getCount());

        // move the bread to cell 5, then sort: ids grouped, then classes (herb, bread, amulet)
        Item bread = bag[0];
        act(p, 0, 1);
        tap(p, 370, 230);
        assertNull(bag[0]);
        assertSame(bread, bag[5]);
        act(p, 5, 2);
        assertEquals(2, bag[0].getItemId());
        assertSame(bread, bag[1]);
        assertSame(amulet, bag[2]);
        assertNull(bag[5]);

        // details of the bread, with its effect text
        act(p, 1, 4);
        GameSystem d = p.find(GameSystem.class);
        assertEquals(61, field(d, "uiType"));
        assertSame(bread, field(d, "item"));
        assertTrue(((String) field(field(d, "gameText"), "text")).contains("疲劳"));
        p.key(KeyEvent.KEYCODE_BACK);

        // discard through the form: more than held is refused
        act(p, 1, 3);
        ShopTest.refuse(p, "3", "持有数量不足");
        ShopTest.accept(p, "1");
        assertEquals(1, bread.getCount());

        // with a full bag the slot cannot be emptied
        act(p, 2, 0);
        synchronized (p.lock()) {
            pl.addItem(Item.getItem(4), 48);
        }
        tap(p, 135, 140);
        tap(p, 135, 140);
        tap(p, 400, 50);
        assertEquals("背包已满，无法卸下", tip(p));
        assertSame(amulet, equips[3]);

        // use: no effects refuses; equipment leaves without effects; the last one leaves the bag
        synchronized (p.lock()) {
            assertFalse(Item.getItem(8).use());
            Item sword = bag[3];
            int acting = me.getProp(0);
            assertTrue(sword.use());
            assertNull(bag[3]);
            assertEquals(acting, me.getProp(0));
            int pressure = me.getProp(16);
            assertTrue(bag[0].use());
            assertNull(bag[0]);
            assertEquals(pressure - 80, me.getProp(16));
        }
    }
}
