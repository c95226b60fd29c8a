/*
 * Runs days forward in a new game through GameLib.dayPassed and GameMainLogic.dayPassed, and
 * checks savings, work and plan lists, fame, character locations and the monthly style step. It
 * then checks GameActionResult caps, friendliness steps and experience levels on standalone
 * objects. Game state is changed only while p.lock() is held, and the shown results are read after
 * it is released.
 */
package cn.zaldelor.game.jobs;

import static cn.zaldelor.game.jobs.MainMenuTest.field;
import static cn.zaldelor.game.jobs.SceneTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldelor.game.engine.GameLib;
import cn.zaldelor.game.game.*;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.window.*;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.LuaTableImpl;
import cn.zaldelor.play.Phone;

/** A day passing: works, offers, decay, locations, style drift; rules. */
@RunWith(RobolectricTestRunner.class)
public class DayPassedTest {
    /**
     * Builds a 1-based Lua array from its arguments, so t(16, 50, 100) has keys 1 to 3. The
     * Integer keys and values go to Lua as integers, and come back as Long.
     */
    static LuaTable t(Object... v) {
        LuaTable t = new LuaTableImpl();
        for (int i = 0; i < v.length; i++)
            t.rawset(i + 1, v[i]);
        return t;
    }

    @Test
    public void dayPassed() throws Exception {
        Phone p = newGame(Phone.toMenu());
        GameMainLogic gl = p.game();
        Player pl = gl.getPlayer();
        GameNPC me = pl.getCharacter();
        Work review, approved, done;
        synchronized (p.lock()) {
            // 1 offered (review ends), 2 ordered, 3 done 3 times
            review = work(gl, 1);
            approved = work(gl, 2);
            pl.order(approved);
            done = work(gl, 3);
            pl.order(done);
            done.setStatus(2);
            done.setFinished((byte) 3);
            // from the map: its effect, dayPassed, the tip
            GameLib.dayPassed(null, 0);
        }
        assertTrue(p.find(GameMap.class).contains(p.waitFor(GameTip.class, 30)));
        // The day after the 15th is the 16th. The tip names the work that finished.
        assertEquals("16 酒馆驻唱 " + GameMainLogic.getString(154), day(gl) + " " + tip(p));
        // savings 1000 + 50 + (600 - 200); fame, popularity fall
        assertEquals("1450 2 4 9", me.getProp(19) + " " + approved.getStatus() + " " + me.getProp(6) + " " + me.getProp(22));
        assertFalse(gl.getWorks().contains(review) || gl.getWorks().contains(done));
        for (Object o : pl.getPlans())
            assertEquals(2, ((Plan) o).getWorkId());
        // After review and done leave, the works list still has as many entries as the script's
        // WORKS table.
        assertEquals(((LuaTable) gl.getLuaState().getEnvironment().rawget("WORKS")).len(), gl.getWorks().size());
        for (GameCharacter c : gl.characters)
            assertEquals(-1, c.getLocation());

        synchronized (p.lock()) {
            // 2 overdue: cancelled, penalty 50
            approved.setStartup(approved.getStartup() - 3 * 86400000L);
            me.setProp(6, 0);
            assertEquals("广场卖艺 " + GameMainLogic.getString(153), ((String[]) field(gl.dayPassed(), "tips"))[0]);
        }
        assertEquals("1400 0 0", me.getProp(19) + " " + pl.getPlans().size() + " " + me.getProp(6));
        assertFalse(gl.getWorks().contains(approved));

        // on the 1st a style moves a step; style popularity
        synchronized (p.lock()) {
            // Stops on the 30th, so the single dayPassed below lands on the 1st, which is checked
            // after the block.
            while (day(gl) != 30)
                gl.dayPassed();
            // The clone keeps the values from before the day, because the field is the same array
            // that dayPassed changes.
            byte[] before = ((byte[]) field(gl, "style")).clone();
            me.setProp(6, 999);
            gl.dayPassed();
            int moved = 0, gap = 0;
            for (int i = 0; i < 8; i++) {
                // Each changed style adds 100 plus the size of its change. A limit of 117
                // therefore allows at most one style to move, by at most 17.
                moved += Math.abs(gl.getStyle(i) - before[i]) + (gl.getStyle(i) == before[i] ? 0 : 100);
                // The world's style is read from its low four bits. For example, 0x23 gives 3,
                // which is compared with the player's style prop i + 8.
                gap += Math.abs((gl.getStyle(i) & 15) - me.getStyle(i + 8));
            }
            assertTrue("" + moved, moved <= 117);
            // Prop 7 exceeds prop 22 by ten per point of closeness. A gap of 3 gives (20 - 3) * 10
            // = 170.
            assertEquals((20 - gap) * 10, me.getProp(7) - me.getProp(22));
        }
        assertEquals(1, day(gl));

        // the action result's caps; past a cap "+ 0"
        me.setProp(16, 90);
        me.setProp(17, 60);
        me.setProp(18, 50);
        // Each row is {prop, amount, cap}. Stress goes 90 + 50, capped at 100, so +10. Fatigue is
        // already 60, past its cap of 50, so + 0. Cash 50 - 100 stops at 0. Prop 9's 25000 is
        // experience, ending at level 2 with 5000 left.
        GameActionResult r = new GameActionResult(null, t(t(16, 50, 100), t(17, 30, 50), t(18, -100, 0), t(9, 25000, 0)));
        assertEquals("压力：+10,疲劳：+ 0,现金：-50,性感：+25000", String.join(",", (String[]) field(r, "info")));
        assertEquals("100 60 0 2 5000", me.getProp(16) + " " + me.getProp(17) + " " + me.getProp(18) + " " + me.getProp(9) + " " + me.getExp(9));
    }

    @Test
    public void friendlinessAndTraitLevels() {
        GameCharacter c = new GameCharacter();
        // A step is {threshold, gain}. At 30 the first threshold above it is 50, so +5. At 60 none
        // lies above, so +0. At 98, +5 is cut to +2 by the ceiling of 100.
        LuaTable steps = t(t(20, 10), t(50, 5));
        c.setFriendliness(30);
        assertEquals("5 35", c.friendliness(steps) + " " + c.getFriendliness());
        c.setFriendliness(60);
        assertEquals("0 60", c.friendliness(steps) + " " + c.getFriendliness());
        c.setFriendliness(98);
        assertEquals("2 100", c.friendliness(t(t(100, 5))) + " " + c.getFriendliness());

        // one level a call: level 2 needs 30000
        GameNPC npc = new GameNPC();
        npc.setProp(10, 2);
        npc.addExp(10, 25000);
        npc.addExp(10, 8000);
        String s = npc.getProp(10) + " " + npc.getExp(10);
        // 3000 + 100000 = 103000 still raises only one level, to 4, leaving 63000, which is 40000
        // less.
        npc.addExp(10, 100000);
        assertEquals("3 3000 4 63000", s + " " + npc.getProp(10) + " " + npc.getExp(10));
        // 15, the highest level, stays
        npc.setProp(10, 15);
        npc.addExp(10, 160000);
        assertEquals(15, npc.getProp(10));
    }
}
