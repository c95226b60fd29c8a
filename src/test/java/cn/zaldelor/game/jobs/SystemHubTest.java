package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Plan;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameActionResult;
import cn.zaldelor.game.window.GameActorSelect;
import cn.zaldelor.game.window.GameDialog;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GameSystem;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.play.Phone;

/** Hub, status, relations, works (checkOrder), schedule (cancelWork). */
@RunWith(RobolectricTestRunner.class)
public class SystemHubTest {
    static final long DAY = 86400000L;

    /** New game with the first character, past the prologue on the map, then the hub icon. */
    static Phone toHub() {
        Phone p = Phone.toMenu();
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(p.waitFor(GameActorSelect.class, 50));
        p.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertNotNull(p.waitFor(GameMap.class, 100));
        p.waitFor(GameDialog.class, 100);
        closeTalk(p);
        tap(p, 680, 30);
        return p;
    }

    /** Pages dialogs and closes tips and results until none is open. */
    static void closeTalk(Phone p) {
        for (int i = 0; i < 30 && (p.find(GameDialog.class) != null || p.find(GameTip.class) != null
                || p.find(GameActionResult.class) != null); i++) {
            p.key(KeyEvent.KEYCODE_DPAD_CENTER);
            p.waitFrames(3);
        }
    }

    static void tap(Phone p, int x, int y) {
        p.tap(x, y);
        p.waitFrames(2);
    }

    /** Taps the hub's cell (col, row) and returns the window on top. */
    static GameSystem open(Phone p, int col, int row) {
        tap(p, 90 + col * 120, 110 + row * 120);
        return p.find(GameSystem.class);
    }

    /** The text of the open GameTip, or null. */
    static String tip(Phone p) throws Exception {
        GameTip t = p.find(GameTip.class);
        return t == null ? null : String.join("", (String[]) field(t, "tips"));
    }

    @Test
    public void hubOpensStatusRelationsWorksAndSchedule() throws Exception {
        Phone p = toHub();
        GameMainLogic gl = p.game();
        Player pl = gl.getPlayer();
        GameNPC me = pl.getCharacter();
        GameSystem hub = p.find(GameSystem.class);
        assertEquals(0, field(hub, "uiType"));
        assertEquals(7, ((int[]) field(hub, "aniActFrame")).length);
        for (int i = 0; i < 6; i++) {
            assertEquals(i + 1, field(open(p, i % 3, i / 3), "uiType"));
            p.key(KeyEvent.KEYCODE_BACK);
            p.waitFrames(2);
            assertSame(hub, p.find(GameSystem.class));
        }

        // The sheet, with its colour code
        String sheet = (String) field(field(open(p, 1, 0), "gameText"), "text");
        assertTrue(sheet.startsWith("\\c") && sheet.contains(me.getName()) && sheet.contains("演技：30"));
        p.key(KeyEvent.KEYCODE_BACK);

        // The living others; a second tap on a row opens the menu, whose row calls interactive
        GameCharacter last = gl.characters[5];
        last.setDead(true);
        Vector living = (Vector) field(open(p, 2, 0), "actors");
        assertEquals(4, living.size());
        // a swipe up scrolls a list of ten, one more than the rows shown, to its last row
        synchronized (p.lock()) {
            for (int i = 0; i < 6; i++)
                living.addElement(living.elementAt(0));
        }
        p.drag(400, 400, 400, 300);
        assertEquals(1, ((Number) field(p.find(GameSystem.class), "dIndex")).intValue());
        p.key(KeyEvent.KEYCODE_BACK);
        last.setDead(false);
        Vector actors = (Vector) field(open(p, 2, 0), "actors");
        assertEquals(5, actors.size());
        GameCharacter a = (GameCharacter) actors.elementAt(1);
        tap(p, 400, 120);
        assertNull(p.find(GameSystem.class).getChilds());
        tap(p, 400, 120);
        tap(p, 400, 100); // 送礼
        assertNull(p.find(GameSystem.class));
        assertNotNull(p.find(GameDialog.class));
        assertEquals(1, a.getStoryState());
        closeTalk(p);
        assertEquals(10, a.getFriendliness());
        p.waitFrames(30);
        closeTalk(p);
        tap(p, 680, 30);

        // checkOrder's refusals before any order: no work, requirements, sex, start already past
        long now = gl.getGameTimeInMillis();
        assertEquals(1, pl.checkOrder(null));
        assertEquals(3, pl.checkOrder(Work.getWork(5)));
        me.setSex(1);
        assertEquals(3, pl.checkOrder(Work.getWork(4)));
        me.setSex(0);
        Work early = Work.getWork(1);
        early.setStartup(now - DAY);
        assertEquals(4, pl.checkOrder(early));

        // Details of an offered work, ordering it, then ordering it again
        Vector works = gl.getWorks();
        int k = 0;
        while (pl.checkOrder((Work) works.elementAt(k)) != 0)
            k++;
        Work w = (Work) works.elementAt(k);
        open(p, 0, 1);
        tap(p, 400, 59 + 50 * k);
        if (k != 0)
            tap(p, 400, 59 + 50 * k);
        assertSame(w, field(p.find(GameSystem.class), "work"));
        tap(p, 700, 420);
        assertEquals("报名成功", tip(p));
        assertEquals(1, w.getStatus());
        Plan first = (Plan) pl.getPlans().elementAt(0);
        assertEquals(w.getId(), first.getWorkId());
        assertEquals(w.getType(), first.getWorkType());
        tap(p, 400, 240);
        tap(p, 700, 420);
        assertEquals("报名失败，已经报名了这项工作", tip(p));
        tap(p, 400, 240);
        p.key(KeyEvent.KEYCODE_BACK);
        p.key(KeyEvent.KEYCODE_BACK);

        // a work on days already taken
        Work daily = Work.getWork(w.getId() == 1 ? 2 : 1);
        daily.setStartup(first.getDatetime() - DAY);
        assertEquals(4, pl.checkOrder(daily));
        daily.setStartup(first.getDatetime() + 30 * DAY);
        assertEquals(0, pl.checkOrder(daily));

        // The planned day shows its type; its menu gives the details or cancels the work
        GameSystem cal = open(p, 1, 1);
        int d = (int) ((first.getDatetime() - now) / DAY);
        tap(p, 400, 80 + 30 * d);
        tap(p, 400, 80 + 30 * d);
        assertEquals(6, field(p.find(GameMenu.class), "type"));
        tap(p, 400, 70);
        assertSame(w, field(p.find(GameSystem.class), "work"));
        p.key(KeyEvent.KEYCODE_BACK);
        w.setStatus(2); // approved: cancelling takes the penalty from the savings
        int savings = me.getProp(19);
        tap(p, 400, 80 + 30 * d);
        tap(p, 400, 100);
        p.key(KeyEvent.KEYCODE_SOFT_LEFT);
        p.waitFrames(2);
        assertSame(cal, p.find(GameSystem.class));
        assertEquals(0, w.getStatus());
        assertEquals(savings - w.getPenalty(), me.getProp(19));
        assertTrue(pl.getPlans().isEmpty());

        // a penalty above the savings takes the rest from the cash
        pl.order(daily);
        daily.setStatus(2);
        me.setProp(19, 30);
        int cash = me.getProp(18);
        pl.cancelWork(daily);
        assertEquals(0, me.getProp(19));
        assertEquals(cash - (daily.getPenalty() - 30), me.getProp(18));

        // a change of look 10 days after the last, at fame 999, costs 80 popularity
        synchronized (p.lock()) {
            pl.changeStyle(new byte[8]);
            for (int i = 0; i < 10; i++)
                gl.dayPassed();
            me.setProp(6, 999);
            int pop = me.getProp(22);
            pl.changeStyle(new byte[8]);
            assertEquals(pop - 80, me.getProp(22));
        }
    }
}
