package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.SceneTest.f;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.engine.GameLib;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Plan;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.GameActionResult;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.LuaTableImpl;
import cn.zaldelor.play.Phone;

/** J15 a day passing: date, decay, the works' states, offers, locations, the monthly style drift. */
@RunWith(RobolectricTestRunner.class)
public class DayPassedTest {
    static final long DAY = 86400000L;

    static LuaTable t(Object... v) {
        LuaTable t = new LuaTableImpl();
        for (int i = 0; i < v.length; i++)
            t.rawset(i + 1, v[i]);
        return t;
    }

    static Work work(GameMainLogic gl, int id) {
        for (Object o : gl.getWorks())
            if (((Work) o).getId() == id)
                return (Work) o;
        return null;
    }

    static String tip(Object tip) throws Exception {
        return ((String[]) f(tip, "tips"))[0];
    }

    @Test
    public void aDayPaysFinishesAndFinesWorksAndTheFirstOfAMonthDriftsAStyle() throws Exception {
        Phone p = SceneTest.newGame();
        GameMainLogic gl = p.game();
        Player pl = gl.getPlayer();
        GameNPC me = pl.getCharacter();
        Work review, approved, done;
        synchronized (p.lock()) {
            // 1 offered only (its review ends tomorrow), 2 ordered (in review), 3 done its 3 times
            review = work(gl, 1);
            approved = work(gl, 2);
            pl.order(approved);
            done = work(gl, 3);
            pl.order(done);
            done.setStatus(2);
            done.setFinished((byte) 3);
        }
        // the day ends from the map: its effect, then dayPassed and the tip on the map
        synchronized (p.lock()) {
            GameLib.dayPassed(null, 0);
        }
        GameTip tip = p.waitFor(GameTip.class, 30);
        assertTrue(p.find(GameMap.class).contains(tip));
        assertEquals("酒馆驻唱 " + GameMainLogic.getString(154), tip(tip));
        assertEquals(16, SceneTest.day(gl));
        // prepaid 50 for 2, the rest (600 - 200) for 3 on savings of 1000; fame and popularity fall
        assertEquals(1450, me.getProp(19));
        assertEquals(2, approved.getStatus());
        assertFalse(gl.getWorks().contains(review) || gl.getWorks().contains(done));
        for (Object o : pl.getPlans())
            assertEquals(2, ((Plan) o).getWorkId());
        StringBuilder ids = new StringBuilder();
        for (Object o : gl.getWorks()) ids.append(((Work) o).getId()).append(((Work) o).getStatus()).append(' ');
        assertEquals(ids.toString(), 6, gl.getWorks().size());
        assertEquals(4, me.getProp(6));
        assertEquals(9, me.getProp(22));
        for (GameCharacter c : gl.characters)
            assertEquals(-1, c.getLocation());

        synchronized (p.lock()) {
            // 2 is not done in time (3 days after its review day): cancelled with its penalty 50
            approved.setStartup(approved.getStartup() - 3 * DAY);
            me.setProp(6, 0);
            tip = (GameTip) gl.dayPassed();
        }
        assertEquals("广场卖艺 " + GameMainLogic.getString(153), tip(tip));
        assertEquals(1400, me.getProp(19));
        assertFalse(gl.getWorks().contains(approved));
        assertEquals(0, pl.getPlans().size());
        assertEquals(0, me.getProp(6));

        // on to the last of June; on the 1st one style moves by a step and style popularity follows
        synchronized (p.lock()) {
            while (SceneTest.day(gl) != 30)
                gl.dayPassed();
            byte[] before = ((byte[]) f(gl, "style")).clone();
            me.setProp(6, 999);
            gl.dayPassed();
            byte[] after = (byte[]) f(gl, "style");
            int moved = 0, gap = 0;
            for (int i = 0; i < 8; i++) {
                moved += Math.abs((after[i] & 15) - (before[i] & 15)) + (after[i] == before[i] ? 0 : 100);
                gap += Math.abs((after[i] & 15) - me.getStyle(i + 8));
            }
            assertTrue("" + moved, moved <= 101);
            assertEquals((20 - gap) * 10, me.getProp(7) - me.getProp(22));
        }
        assertEquals(1, SceneTest.day(gl));

        // the action result's caps: a gain stops at its limit, a loss at its floor, past it "+ 0"
        me.setProp(16, 90);
        me.setProp(17, 60);
        me.setProp(18, 50);
        GameActionResult r = new GameActionResult(null, t(t(16, 50, 100), t(17, 30, 50), t(18, -100, 0), t(9, 25000, 0)));
        assertEquals("压力：+10,疲劳：+ 0,现金：-50,性感：+25000", String.join(",", (String[]) f(r, "info")));
        assertEquals(100, me.getProp(16));
        assertEquals(60, me.getProp(17));
        assertEquals(0, me.getProp(18));
        assertEquals(2, me.getProp(9));
        assertEquals(5000, me.getExp(9));
    }

    @Test
    public void friendlinessTakesTheFirstFittingStepAndTraitsRiseOneLevelACall() {
        GameCharacter c = new GameCharacter();
        LuaTable steps = t(t(20, 10), t(50, 5));
        c.setFriendliness(30);
        assertEquals(5, c.friendliness(steps));
        assertEquals(35, c.getFriendliness());
        c.setFriendliness(60);
        assertEquals(0, c.friendliness(steps));
        assertEquals(60, c.getFriendliness());
        c.setFriendliness(98);
        assertEquals(2, c.friendliness(t(t(100, 5))));
        assertEquals(100, c.getFriendliness());

        GameNPC npc = new GameNPC();
        npc.setProp(10, 2);
        npc.addExp(10, 25000);
        npc.addExp(10, 8000);
        assertEquals(3, npc.getProp(10));
        assertEquals(3000, npc.getExp(10));
        npc.addExp(10, 100000);
        assertEquals(4, npc.getProp(10));
        assertEquals(63000, npc.getExp(10));
    }
}
