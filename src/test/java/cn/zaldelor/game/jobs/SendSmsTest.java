package cn.zaldelor.game.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.knightaspiration.GameActivity;
import cn.zaldelor.game.window.GameActorSelect;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.play.Phone;
import cn.zaldelor.sms.SendSMSActivity;

/** The SMS purchase screen, started by intent over a game in progress. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {

    @Test
    public void sendWaitsForTheTextsEndAndOnlyAnOkResultCredits() throws Exception {
        Phone p = Phone.toMenu();
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.waitFor(GameActorSelect.class, 50));
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.waitFor(GameMap.class, 50));
        Player player = p.game().getPlayer();
        int gold = player.getGoldnote();

        Bundle b = new Bundle();
        b.putInt("payIndex", 1);
        b.putString("msgText", "购买2000金券\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n资费2元");
        b.putString("smsMsg", "code");
        b.putString("phone", "10000");
        p.startActivity(SendSMSActivity.class.getName(), b);
        Activity a = p.top();
        // the game's drawing thread ends with its surface; a new one draws once the game is back
        assertFalse(((Thread) MainMenuTest.field(p.game().getGameView(), "thread")).isAlive());
        Button send = (Button) MainMenuTest.field(a, "sendBtn");
        // send waits until the text is scrolled to its end
        assertFalse(send.isEnabled());
        for (int i = 0; i < 5 && !send.isEnabled(); i++)
            p.drag(400, 380, 400, 20);
        assertTrue(send.isEnabled());
        // the back key does not leave
        p.key(KeyEvent.KEYCODE_BACK);
        assertSame(a, p.top());

        // confirm sends; a failure lets the user retry; OK credits 2000 and closes
        p.ok();
        p.ok();
        assertEquals("code", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertFalse(send.isEnabled());
        p.smsResult(false);
        assertSame(a, p.top());
        assertTrue(send.isEnabled());
        assertEquals(gold, player.getGoldnote());
        p.ok();
        p.ok();
        p.smsResult(true);
        assertEquals(GameActivity.class, p.top().getClass());
        assertEquals(gold + 2000, player.getGoldnote());
        p.waitFrames(2);

        // cancel leaves without a send
        p.startActivity(SendSMSActivity.class.getName(), b);
        p.cancel();
        assertEquals(GameActivity.class, p.top().getClass());
        assertEquals(gold + 2000, player.getGoldnote());
    }
}
