/*
 * Describes one inventory item built from the Lua global table ITEMS and applies its effects to
 * the player's character, reached through the GameMainLogic singleton. getItem(int) searches ITEMS
 * for a matching id and packs each effect as a property id and a signed value in one int; use,
 * getEffect, equiped, offload and getEffectInfo all unpack that array. Equipping adds the summed
 * effect for each property id 0..19 to the character, and taking the item off subtracts it again.
 * save and load carry only the stack count.
 */
package cn.zaldelor.game.game;

import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Item {
	private short itemId;
	private byte equipPos;
	private byte iconId;
	private String name;
	private byte itemclass;
	private byte stack;
	
	/**
	 * Starts at 1 in getItem; use lowers it and removes the item from the player once it reaches 0
	 * or less.
	 */
	private byte count;
	// each entry: bits 0-7 property id, bits 8-31 value
	private int[] effect;
	
	private int price;
	
	/**
	 * Packs the class id from column 9 in bits 4-15 and a level in bits 0-3.
	 */
	private short useConsume;
	/**
	 * Numbers from column 10 in table order; null when the column is absent or empty, as effect is
	 * for column 8.
	 */
	private short[] contains;
	
	public short getItemId() {
		return itemId;
	}
	
	public byte getEquipPos()
	{
		return equipPos;
	}
	
	public short getIconId()
	{
		return iconId;
	}
	
	public String getName() {
		return name;
	}
	
	public byte getItemclass() {
		return itemclass;
	}
	
	public byte getStack()
	{
		return stack;
	}
	
	public byte getCount()
	{
		return count;
	}
	
	public void setCount(byte count)
	{
		this.count = count;
	}
	
	public int[] getEffect() {
		return effect;
	}
	
	public int getPrice()
	{
		return price;
	}
	
	public boolean use()
	{
		boolean result = true;
		GameMainLogic gl = GameMainLogic.getInstance();
		Player player = gl.getPlayer();
		GameNPC character = player.getCharacter();
		
		// Class 1 items are removed without applying any effect, and use still returns true.
		if (itemclass != 1)
		{
			// Without effects the item is neither applied nor consumed, and false is returned.
			if(effect == null || effect.length == 0)
			{
				return false;
			}
			
			for(int j = 0; j < effect.length; j++)
			{
				// The arithmetic shift keeps the sign, so negative effects lower the stat.
				int value = effect[j] >> 8;
				switch (effect[j] & 0xff)
				{
					case Constant.PROP_ACTING:
					case Constant.PROP_SINGING:
					case Constant.PROP_ELOQUENCE:
					case Constant.PROP_DEPORTMENT:
					case Constant.PROP_BRILLIANCE:
					case Constant.PROP_CONFIDENCE:
					case Constant.PROP_FAME:
					case Constant.PROP_MIXPOPULARITY:
					case Constant.PROP_PRESSURE:
					case Constant.PROP_FATIGUE:
						// Plain stats are raised by value through getProp and setProp; skill ids
						// go through addExp, and any other id is skipped.
						character.setProp(effect[j] & 0xff, character.getProp(effect[j] & 0xff) + value);
						break;
					
					case Constant.PROP_SKILL_AFFINITY:
					case Constant.PROP_SKILL_SEXY:
					case Constant.PROP_SKILL_ACTION:
					case Constant.PROP_SKILL_HUMOR:
					case Constant.PROP_SKILL_VILLAIN:
					case Constant.PROP_SKILL_REBELLIOUS:
					case Constant.PROP_SKILL_INTELLECTUALITY:
						character.addExp(effect[j] & 0xff, value);
						break;
						
					default:
						break;
				}
			}
			
			// One unit is used per call, however many effects were applied.
			count--;
			if(count <= 0)
				player.delItem(this);
		}else{
			player.delItem(this);
		}
		return result;
	}
	
	public int getEffect(int effectId)
	{
		int value = 0;
		
		if(effect != null)
		{
			for(int i = 0; i < effect.length; i++)
			{
				// Every entry with this id adds in, so repeated ids stack; the result is 0 when
				// none match or there are no effects.
				if((effect[i] & 0xff) == effectId)
					value += effect[i] >> 8;
			}
			return value;
		}
		return value;
	}
	
	public void offload(int pos) {
		GameMainLogic gl = GameMainLogic.getInstance();
		Player player = gl.getPlayer();
		if (player != null) {
			player.getBag()[pos] = this;
			player.getEquips()[this.getEquipPos()] = null;
			
			// Walks ids 0..19; ids the character does not handle read 0 and are not written, so
			// they change nothing.
			for(int i = 0; i <= 19; i++)
			{
				int value = player.getCharacter().getProp(i) - getEffect(i);
				// Each stat is kept at 0 or more: fame 3 with an item effect of 5 becomes 0, not
				// -2.
				if(value < 0)
					value = 0;
				player.getCharacter().setProp(i, value);
			}
		}
	}

	public void equiped() {
		GameMainLogic gl = GameMainLogic.getInstance();
		Player player = gl.getPlayer();
		if (player != null) {
			// The item takes the slot given by equipPos and leaves the bag list through delItem;
			// its effects are added with no floor or cap.
			player.getEquips()[getEquipPos()] = this;
			player.delItem(this);
			for(int i = 0; i <= 19; i++)
			{
				int value = getEffect(i);
				player.getCharacter().setProp(i, player.getCharacter().getProp(i) + value);
			}
		}
	}

	public static Item getItem(boolean buy)
	{
		return null;
	}
	
	public static Item getItem(int itemId)
	{
		LuaTable itemData = null;
		LuaTable table = null;
		LuaTable effect = null;
		LuaTable contains = null;
		int value = 0;
		Item item = null;

		GameMainLogic gl = GameMainLogic.getInstance();
		// Each ITEMS row is a table: 1 id, 2 class, 3 name, 4 icon, 5 price, 6 stack size, 7 equip
		// slot, 8 effects, 9 a class id and level pair, 10 contents.
		LuaTable items = (LuaTable)gl.getLuaState().getEnvironment().rawget("ITEMS");

		if (items != null)
		{
			int n = items.len();

			for (int i = 1; i <= n; i++)
			{
				itemData = (LuaTable) items.rawget(i);

				// The row id is cut to 16 bits before the compare; the first matching row wins,
				// and null is returned when none match or ITEMS is missing.
				if (itemId == (short)BaseLib.rawTonumber(itemData.rawget(1)).longValue())
				{
					item = new Item();
					
					item.count = 1;

					item.itemId = (short) itemId;
					item.itemclass = (byte)BaseLib.rawTonumber(itemData.rawget(2)).longValue();
					item.name = BaseLib.rawTostring(itemData.rawget(3));
					item.iconId = (byte) BaseLib.rawTonumber(itemData.rawget(4)).longValue();
					
					item.price = (int) BaseLib.rawTonumber(itemData.rawget(5)).longValue();
					item.stack = (byte) BaseLib.rawTonumber(itemData.rawget(6)).longValue();
					item.equipPos = (byte) BaseLib.rawTonumber(itemData.rawget(7)).longValue();
					effect = (LuaTable) itemData.rawget(8);
					if (effect != null)
					{
						// Reusing n here does not disturb the outer loop, since the method returns
						// for this row.
						n = effect.len();

						if (n > 0)
						{
							item.effect = new int[n];

							for (int j = 1; j <= n; j++)
							{
								table = (LuaTable) effect.rawget(j);

								int pos = (int) BaseLib.rawTonumber(table.rawget(1)).longValue();
								value = (int) BaseLib.rawTonumber(table.rawget(2)).longValue();

								// Value goes to bits 8-31 and the id to bits 0-7, e.g. id 3 with
								// value -5 packs as -1277, which unpacks as -1277 >> 8 = -5 and
								// -1277 & 0xff = 3.
								item.effect[j-1] = ((value<<8)|(pos&0xff));
							}
						}
					}
					
					table = (LuaTable)itemData.rawget(9);
					if(table != null && table.len() > 0)
					{
						int class_id = (int) BaseLib.rawTonumber(table.rawget(1)).longValue();
						int level = (int) BaseLib.rawTonumber(table.rawget(2)).longValue();
						
						// E.g. class 3 and level 2 give (48 & 0xfff0) | 2 = 50.
						item.useConsume = (short)(((class_id<<4)&0xfff0)|(level&0x0f));
					}
					
					contains = (LuaTable) itemData.rawget(10);
					if (contains != null)
					{
						n=contains.len();
						if (n>0)
						{
							item.contains = new short[n];
							for (int j = 1; j <= n; j++)
							{
								item.contains[j-1] = (short) BaseLib.rawTonumber(contains.rawget(j)).longValue();
							}
						}
					}
					
					return item;
				}
			}
		}

		return null;
	}
	
	public String getEffectInfo()
	{
		if(effect == null || effect.length == 0)
		{
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < effect.length; i++)
		{
			int value = effect[i] >> 8;
			sb.append("\n");
			// The label string index is the property id plus 0x14; each line starts with a
			// newline, so the result begins with one.
			sb.append(GameMainLogic.getString((effect[i] & 0xff) + 0x14));
			sb.append("： ");
			// Only positive values get a plus; negatives print their own minus and 0 prints bare.
			if(value > 0)
				sb.append("+");
			sb.append(value);
		}
		
		return sb.toString();
	}
	
	public void save(DataOutputStream dos) throws IOException
	{
		if (dos != null)
		{
			try
			{
				// Only the count is written; the other fields are not part of the record.
				dos.writeByte(count);
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}
	
	public void load(DataInputStream dis) throws IOException
	{
		if (dis != null)
		{
			try
			{				
				// Reads the single count byte that save writes.
				count = dis.readByte();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}

}
