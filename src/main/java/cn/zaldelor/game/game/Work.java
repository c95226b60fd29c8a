/*
 * Loads one entry from the Lua global table WORKS into a plain data object and later applies that
 * entry's rewards to the player's character. getWork scans WORKS for the row whose first field
 * equals the id. It copies fields 2 to 17 into the object, packs the weekday list and the
 * requirement pairs into ints, and stamps startup with the current game time. reward reads the
 * kept Lua rewards table and changes the character's experience or properties, each within a
 * per-entry limit.
 */
package cn.zaldelor.game.game;

import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;

/**
 * 用于处理业务信息的数据类
 */
public class Work
{
	private short id;
	private byte period;
	private byte type;

	private byte week;
	private byte totalDays;

	private String name;
	private String job;
	private String aniFile;

	private byte location;
	/**
	 * Defaults to 0; setStatus keeps only the low 8 bits, so storing 200 makes getStatus return
	 * -56.
	 */
	private byte status= 0;
	private byte sex;
	private byte hard;
	private byte reviewDays;

	private long startup;
	private int salary;
	private int prepaid;
	private int penalty;
	/**
	 * Each element packs one requirement, with the required value in bits 8 and up and the
	 * property number in the low 8 bits; stays null when field 15 is absent or empty.
	 */
	private int[] requires;
	private LuaTable rewards;
	private byte finished;

	public short getId() {
		return id;
	}

	public byte getLocation() {
		return location;
	}

	public byte getHard() {
		return hard;
	}

	public byte getType() {
		return type;
	}

	public String getJob() {
		return job;
	}

	public String getName() {
		return name;
	}

	public int getPenalty() {
		return penalty;
	}

	public byte getPeriod() {
		return period;
	}

	public int getPrepaid() {
		return prepaid;
	}

	public int[] getRequires() {
		return requires;
	}

	public byte getReviewDays() {
		return reviewDays;
	}

	public int getSalary() {
		return salary;
	}

	public byte getSex() {
		return sex;
	}

	public void setStartup(long startup) {
		this.startup = startup;
	}

	public long getStartup() {
		return startup;
	}

	public byte getWeek() {
		return week;
	}

	public byte getTotalDays()
	{
		return totalDays;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = (byte)status;
	}

	public String getAniFile() {
		return aniFile;
	}

	public byte getFinished() {
		return finished;
	}

	public void setFinished(byte finished) {
		this.finished = finished;
	}

	/**
	 * 根据给定的业务ID创建业务信息数据类
	 * @param id 业务ID
	 * @return 业务信息数据类
	 */
	public static Work getWork(int id)
	{
		// Linear scan of rows 1..len where the first row whose field 1 equals id wins, so a later
		// row with the same id is never read; returns null when WORKS is absent or nothing
		// matches.
		LuaTable e= (LuaTable)GameMainLogic.getInstance().getLuaState().getEnvironment().rawget("WORKS");
		if (e != null)
		{
			int n= e.len();
			for (int i= 1; i <= n; ++i)
			{
				LuaTable lt= (LuaTable)e.rawget(i);
				if (id == (int)BaseLib.rawTonumber(lt.rawget(1)).longValue())
				{
					Work work= new Work();
					work.id= (short)id;
					// Narrowing casts wrap values outside the target range, e.g. a table value of
					// 130 stored into a byte field becomes -126.
					work.type= (byte)BaseLib.rawTonumber(lt.rawget(2)).longValue();
					work.name= BaseLib.rawTostring(lt.rawget(3));
					work.job= BaseLib.rawTostring(lt.rawget(4));
					work.location= (byte)BaseLib.rawTonumber(lt.rawget(5)).longValue();
					work.sex= (byte)BaseLib.rawTonumber(lt.rawget(6)).longValue();
					work.hard= (byte)BaseLib.rawTonumber(lt.rawget(7)).longValue();
					work.reviewDays= (byte)BaseLib.rawTonumber(lt.rawget(8)).longValue();
					work.period= (byte)BaseLib.rawTonumber(lt.rawget(9)).longValue();
					work.totalDays= (byte)BaseLib.rawTonumber(lt.rawget(10)).longValue();
					LuaTable t= (LuaTable)lt.rawget(11);
					// 星期几的位掩码，7（星期日）记为0
					for (int j= 1, k; j <= t.len(); ++j)
					{
						k= (int)BaseLib.rawTonumber(t.rawget(j)).longValue();
						if (k == 7)
						{
							k= 0;
						}
						// Example: the day list {1, 7} sets bit 1 and bit 0, giving week 3; a
						// repeated day sets the same bit again and changes nothing.
						work.week|= 1 << k;
					}
					work.salary= (int)BaseLib.rawTonumber(lt.rawget(12)).longValue();
					work.prepaid= (int)BaseLib.rawTonumber(lt.rawget(13)).longValue();
					work.penalty= (int)BaseLib.rawTonumber(lt.rawget(14)).longValue();
					t= (LuaTable)lt.rawget(15);
					int k;
					if (t != null && (k= t.len()) > 0)
					{
						work.requires= new int[k];
						for (int j= 1, y, v; j <= k; ++j)
						{
							LuaTable x= (LuaTable)t.rawget(j);
							y= (int)BaseLib.rawTonumber(x.rawget(1)).longValue();
							v= (int)BaseLib.rawTonumber(x.rawget(2)).longValue();
							// 高位存要求值，低8位存属性编号
							work.requires[j-1]= (v<<8)&0xffffff00|y&0x000000ff;
						}
					}
					work.rewards= (LuaTable)lt.rawget(16);
					work.aniFile= BaseLib.rawTostring(lt.rawget(17));
					// Startup is the game clock at creation, not a table value; setStartup can
					// move it afterwards.
					work.startup= GameMainLogic.getInstance().getGameTimeInMillis();
					return work;
				}
			}
		}
		return null;
	}

	public LuaTable getRewards() {
		return rewards;
	}

	/**
	 * 奖励
	 */
	public void reward()
	{
		GameMainLogic gl= GameMainLogic.getInstance();
		Player player= gl.getPlayer();
		GameNPC character= player.getCharacter();
		// Each rewards entry is {property, delta, limit}; rewards must be non-null, meaning the
		// row had a table in field 16.
		for (int i= 1, k, v, w, u, now; i <= rewards.len(); ++i)
		{
			LuaTable e= (LuaTable)rewards.rawget(i);
			k= (int)BaseLib.rawTonumber(e.rawget(1)).longValue();
			v= (int)BaseLib.rawTonumber(e.rawget(2)).longValue();
			w= (int)BaseLib.rawTonumber(e.rawget(3)).longValue();
			// Properties in the skill range hold their level as experience, so their current value
			// comes from getExp and they change through addExp; all others are read and set
			// directly.
			if (Constant.PROP_SKILL_AFFINITY <= k && k <= Constant.PROP_SKILL_TOPIC)
			{
				now= character.getExp(k);
			} else
			{
				now= character.getProp(k);
			}
			u= v + now;
			// The limit caps a gain and floors a loss: now 8, delta 5, limit 10 gives 13 clamped
			// to 10; now 3, delta -5, limit 0 gives -2 raised to 0; a value already past the limit
			// is pulled back to it even by a gain.
			if (v >= 0)
			{
				if (u > w)
				{
					u= w;
				}
			} else
			{
				if (u < w)
				{
					u= w;
				}
			}
			if (Constant.PROP_SKILL_AFFINITY <= k && k <= Constant.PROP_SKILL_TOPIC)
			{
				// Adds only the difference so experience ends at u, e.g. 10 - 8 = 2.
				character.addExp(k, u-now);
			} else
			{
				character.setProp(k, u);
			}
		}
	}
}
