package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static cn.zaldelor.game.jobs.SystemHubTest.open;
import static cn.zaldelor.game.jobs.SystemHubTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Item;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.knightaspiration.FormActivity;
import cn.zaldelor.game.knightaspiration.GameActivity;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameSystem;
import cn.zaldelor.play.Phone;

/** Shop (goldnote and cash), the quantity form: each formCallback refusal, OK, cancel. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** Types into the form and presses OK: the form stays, its dialog tells why. */
    static void refuse(Phone p, String typed, String message) {
        p.text(1, typed);
        p.ok();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(message, shadowOf(d).getMessage().toString());
        p.ok();
        assertTrue(p.top() instanceof FormActivity);
    }

    /** Types into the form and presses OK: the form closes; then the pause window is closed. */
    static void accept(Phone p, String typed) {
        p.text(1, typed);
        p.ok();
        assertSame(GameActivity.class, p.top().getClass());
        p.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        p.waitFrames(2);
    }

    @Test
    public void shopBuysAndSellsThroughTheForm() throws Exception {
        Phone p = SystemHubTest.toHub();
        Player pl = p.game().getPlayer();
        GameNPC me = pl.getCharacter();
        GameSystem shop = open(p, 0, 0);
        assertEquals(8, ((Item[]) field(shop, "shops")).length);
        // a tap past the goods' cells does nothing
        tap(p, 625, 68);

        // buy: the first item is selected, so a tap opens the buy menu; its row opens the form
        tap(p, 40, 68);
        assertEquals(3, field(p.find(GameMenu.class), "type"));
        tap(p, 400, 70);
        assertEquals("物品名称：面包", ((TextView) ((FormActivity) p.top()).get(2)).getText().toString());
        refuse(p, "abc", "请输入数字");
        refuse(p, "0", "数量必须大于0");
        refuse(p, "101", "金钱不足");
        pl.setGoldnote(10000);
        refuse(p, "999", "数量超出上限");
        accept(p, "5");
        assertEquals(8, pl.getItemNum(1));
        assertEquals(10000 - 5, pl.getGoldnote());

        // sell from the bag: first tap moves the focus there, the second opens the sell menu
        tap(p, 40, 282);
        tap(p, 40, 282);
        assertEquals(4, field(p.find(GameMenu.class), "type"));
        tap(p, 400, 70);
        refuse(p, "9", "持有数量不足");
        int cash = me.getProp(18);
        accept(p, "2");
        assertEquals(6, pl.getItemNum(1));
        assertEquals(cash + 2 * 100 / 5, me.getProp(18));

        // cancel clears the form window and changes nothing
        tap(p, 40, 68);
        tap(p, 40, 68);
        tap(p, 400, 70);
        p.cancel();
        assertSame(GameActivity.class, p.top().getClass());
        assertNull(p.game().getFormWindow());
        assertEquals(6, pl.getItemNum(1));
        p.key(KeyEvent.KEYCODE_SOFT_RIGHT);

        // the scene shop (as a story choice opens it) sells for cash at the full price
        GameSystem scene = new GameSystem(9);
        synchronized (p.lock()) {
            scene.init();
            shop.add(scene);
        }
        tap(p, 170, 68);
        assertNull(field(scene, "strInfo")); // silk has no effects to show
        tap(p, 170, 68);
        tap(p, 400, 70);
        cash = me.getProp(18);
        refuse(p, String.valueOf(cash / 100 + 1), "金钱不足");
        accept(p, "3");
        assertEquals(3, pl.getItemNum(8));
        assertEquals(cash - 300, me.getProp(18));

        // addItem fills stacks then empty slots; getItemLeftNum counts the room
        synchronized (p.lock()) {
            Player bag = new Player();
            Item bread = Item.getItem(1);
            assertEquals(48 * 10, bag.getItemLeftNum(bread));
            bag.addItem(bread, 25);
            assertEquals(5, bag.getBag()[2].getCount());
            assertEquals(45 * 10 + 5, bag.getItemLeftNum(bread));
            Item sword = Item.getItem(4);
            bag.addItem(sword, 2);
            assertNotSame(bag.getBag()[3], bag.getBag()[4]);
            assertEquals(43, bag.getItemLeftNum(sword));
            bag.addItem(bread, 7);
            assertEquals(10, bag.getBag()[2].getCount());
            assertEquals(2, bag.getBag()[5].getCount());
            assertEquals(32, bag.getItemNum(1));
        }
    }
}
