/*
 * Drives a new game from the main menu, through the actor select, onto the map. It then checks
 * that two things go through SMS billing: the in-game menu's purchase row and the map's day limit.
 * Unpaid, the gold and the limit stay as they were. Paid, the row credits 2000 goldnote and the
 * map lifts the day limit. The purchase helper sets TestBilling's paid flag and presses fire. When
 * unpaid, it dismisses the SendSMSCTActivity alert, then resumes from any pause window. Both the
 * helper and the @After hook put the flag back to unpaid.
 */
package cn.zaldelor.game.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.game189.sms.TestBilling;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.knightaspiration.GameActivity;
import cn.zaldelor.game.window.GameActorSelect;
import cn.zaldelor.game.window.GameLoad;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GamePause;
import cn.zaldelor.play.Phone;
import cn.zaldelor.sms.SendSMSCTActivity;
import cn.zaldelor.window.IWindow;

/** The in-game menu's purchase and the map's day limit go to the SMS billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseTest {
    Phone p;

    /**
     * Runs even when the test fails, so a paid flag left set cannot carry into a later test in
     * this JVM.
     */
    @After
    public void unpaid() {
        TestBilling.setPaid(false);
    }

    /** Fire on the in-game menu's purchase row or the map's selected point: the billing screen. */
    void purchase(boolean paid) {
        TestBilling.setPaid(paid);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Only the unpaid path opens the billing activity and its alert. The paid path returns to
        // the game at once.
        if (!paid) {
            assertEquals(SendSMSCTActivity.class, p.top().getClass());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            p.ok();
        }
        assertEquals(GameActivity.class, p.top().getClass());
        p.waitFrames(3);
        // back from the billing screen the game shows its pause window: resume
        if (p.find(GamePause.class) != null)
            p.tap(760, 470);
        p.waitFrames(3);
        // Clears the flag straight away, so a later fire in the same test is unpaid unless it asks
        // otherwise.
        TestBilling.setPaid(false);
    }

    /**
     * Phone.windows lists parents before children, so the last entry is the deepest, most recently
     * added window.
     */
    IWindow last() {
        List<IWindow> w = p.windows();
        return w.get(w.size() - 1);
    }

    @Test
    public void purchaseAsksTheUnpaidBillingAndDayLimitGatesTheMap() throws Exception {
        p = Phone.toMenu();
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.waitFor(GameActorSelect.class, 50));
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.waitFor(GameMap.class, 50));
        // Pages through the prologue, at most 60 rounds of 5 frames each, until the map is the
        // last window. It only waits, without pressing, while a WinEffect is last.
        for (int i = 0; i < 60 && !(last() instanceof GameMap); i++) {
            if (!last().getClass().getSimpleName().equals("WinEffect"))
                p.key(KeyEvent.KEYCODE_DPAD_CENTER);
            p.waitFrames(5);
        }
        Player player = p.game().getPlayer();
        int gold = player.getGoldnote();

        // in-game menu, row 0: unpaid credits nothing; paid (test only) credits 2000 goldnote
        p.tap(760, 30);
        // The hub tap at (760, 30) must have opened the menu of type 1, whose row 0 is the
        // purchase.
        assertEquals(1, MainMenuTest.field(last(), "type"));
        purchase(false);
        assertEquals(gold, player.getGoldnote());
        purchase(true);
        assertEquals(gold + 2000, player.getGoldnote());
        // Down then fire picks the next row, which closes the menu so the map is last again.
        p.key(KeyEvent.KEYCODE_DPAD_DOWN);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        p.waitFrames(3);
        assertTrue(last() instanceof GameMap);

        // 108 days after the start a day-limited player's level asks for the fee first
        synchronized (p.lock()) {
            // Each dayPassed call is made under the display lock, so the game thread cannot draw
            // or take input halfway through the 108 days.
            for (int i = 0; i < 108; i++)
                p.game().dayPassed();
        }
        purchase(false);
        // While unpaid, the fee blocks the level: no GameLoad opens and the player stays
        // day-limited.
        assertNull(p.find(GameLoad.class));
        assertTrue(player.isDay30Limited());
        purchase(true);
        assertFalse(player.isDay30Limited());
        assertNull(p.find(GameLoad.class));
        // Once the limit is lifted, a plain fire on the selected point enters the level within 10
        // frames.
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.waitFor(GameLoad.class, 10));
    }
}
