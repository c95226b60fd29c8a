/*
 * Holds one character's profile and stats, filled from a Lua row by init and copied to and from a
 * binary stream by save and load. Most stats are reached through getProp and setProp, which map a
 * Constant property id onto a field with a switch, returning 0 or doing nothing for ids they do
 * not list. Each of the eight trait fields packs a level, a style and an experience count into one
 * int, so getStyle, setStyle, getExp and addExp each rewrite only their own bits. save and load
 * must keep the same field order.
 */
package cn.zaldelor.game.game;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameNPC extends GameCharacter
{
	/**
	 * Experience needed to go from level n to n+1 is UP_EXP*(n+1): 10000 at level 0, 20000 at
	 * level 1, up to 150000 at level 14.
	 */
	public static final int UP_EXP = 10000;
	private byte sex;
	private byte age;
	private String birthday; 
	private String bloodtype;	
	
	private short acting;	
	private short singing;
	private short eloquence;
	private short deportment;
	private short brilliance;
	private short confidence;
	private short fame;
	private short popularity;
	// traits: bits 0-3 level, bits 4-7 style, bits 8-31 experience
	private int affinity;
	private int sexy;
	private int action;
	private int humor;
	private int villain;
	private int rebellious;
	private int intellectuality;
	private int topic;	
	
	private short pressure;
	private short fatigue;
	private int savings;
	private int cash;
		
	/**
	 * Added to popularity only when PROP_MIXPOPULARITY is read; setProp never changes it, only
	 * setStylePopularity and load do.
	 */
	private short stylePopularity;

	@Override
	public void init(LuaTable data)
	{
		// Resets the state flags held by GameCharacter first, so a reused object starts from the
		// same state each time it is filled.
		setFriendliness(0);
		setMet(false);
		setPlayer(false);
		setLocation((byte)-1);
		setDead(false);
		setStoryState((byte)0);
		
		//id
		int id =(int) BaseLib.rawTonumber(data.rawget(1)).longValue();
		// Columns 1 to 6 are scalars; columns 7, 8 and 9 are nested tables holding the abilities,
		// the status values and the trait levels in fixed order.
		setId(id);

		//name
		setName(BaseLib.rawTostring(data.rawget(2)));

		//sex
		setSex((int) BaseLib.rawTonumber(data.rawget(3)).longValue());

		//age
		setAge((int) BaseLib.rawTonumber(data.rawget(4)).longValue());

		//birthday
		setBirthday(BaseLib.rawTostring(data.rawget(5)));

		//blood
		setBloodtype(BaseLib.rawTostring(data.rawget(6)));

		//ability
		LuaTable prop = (LuaTable)data.rawget(7);
		//--基本能力
		setProp(Constant.PROP_ACTING, (int) BaseLib.rawTonumber(prop.rawget(1)).longValue());
		setProp(Constant.PROP_SINGING, (int) BaseLib.rawTonumber(prop.rawget(2)).longValue());
		setProp(Constant.PROP_ELOQUENCE, (int) BaseLib.rawTonumber(prop.rawget(3)).longValue());
		setProp(Constant.PROP_DEPORTMENT, (int) BaseLib.rawTonumber(prop.rawget(4)).longValue());
		setProp(Constant.PROP_BRILLIANCE, (int) BaseLib.rawTonumber(prop.rawget(5)).longValue());
		setProp(Constant.PROP_CONFIDENCE, (int) BaseLib.rawTonumber(prop.rawget(6)).longValue());
		setProp(Constant.PROP_FAME, (int) BaseLib.rawTonumber(prop.rawget(7)).longValue());
		// Writes the base popularity only; stylePopularity is untouched, so a later getProp of
		// this id returns this value plus the style bonus.
		setProp(Constant.PROP_MIXPOPULARITY, (int) BaseLib.rawTonumber(prop.rawget(8)).longValue());

		//--属性
		LuaTable status = (LuaTable)data.rawget(8);
		setProp(Constant.PROP_PRESSURE,(int) BaseLib.rawTonumber(status.rawget(1)).longValue());
		setProp(Constant.PROP_FATIGUE, (int)BaseLib.rawTonumber(status.rawget(2)).longValue());	
		setProp(Constant.PROP_CASH, (int)BaseLib.rawTonumber(status.rawget(3)).longValue());			
		setProp(Constant.PROP_SAVINGS, (int)BaseLib.rawTonumber(status.rawget(4)).longValue());

		//--特征
		LuaTable trait = (LuaTable)data.rawget(9);
		// Trait setProp writes only the 4-bit level and keeps the style and experience bits, so
		// init leaves any existing style and experience as they are; a value of 18 would store
		// level 2.
		setProp(Constant.PROP_SKILL_AFFINITY, (int)BaseLib.rawTonumber(trait.rawget(1)).longValue());
		setProp(Constant.PROP_SKILL_SEXY, (int)BaseLib.rawTonumber(trait.rawget(2)).longValue());
		setProp(Constant.PROP_SKILL_ACTION, (int)BaseLib.rawTonumber(trait.rawget(3)).longValue());
		setProp(Constant.PROP_SKILL_HUMOR, (int)BaseLib.rawTonumber(trait.rawget(4)).longValue());
		setProp(Constant.PROP_SKILL_VILLAIN, (int)BaseLib.rawTonumber(trait.rawget(5)).longValue());
		setProp(Constant.PROP_SKILL_REBELLIOUS, (int)BaseLib.rawTonumber(trait.rawget(6)).longValue());
		setProp(Constant.PROP_SKILL_INTELLECTUALITY, (int)BaseLib.rawTonumber(trait.rawget(7)).longValue());
		setProp(Constant.PROP_SKILL_TOPIC, (int)BaseLib.rawTonumber(trait.rawget(8)).longValue());
		
		//--avatar
		String aniFile = BaseLib.rawTostring(data.rawget(10));		
		// The animation is loaded once per object: if one is already set, or the file name is null
		// or empty, the current animation is kept.
		if((this.getAni()== null) && (aniFile!=null && !aniFile.equals("")))
		{			
			setAni(Animation.load(aniFile));
		}

	}

	public byte getAge() {
		return age;
	}

	/**
	 * Narrowed to a byte, so values above 127 wrap, e.g. 200 reads back as -56; setSex narrows the
	 * same way.
	 */
	public void setAge(int age) {this.age = (byte)age;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getBloodtype() {
		return bloodtype;
	}

	public void setBloodtype(String bloodtype) {
		this.bloodtype = bloodtype;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = (byte)sex;
	}
	public void setStylePopularity(short stylePopularity) {
		this.stylePopularity = stylePopularity;
	}
	
	public int getProp(int prop)
	{
		// Ids not listed below fall through the switch and give 0.
		int value = 0;
		switch (prop)
		{
		case Constant.PROP_ACTING:
			value = acting;
			break;

		case Constant.PROP_SINGING:
			value = singing;
			break;

		case Constant.PROP_ELOQUENCE:
			value = eloquence;
			break;

		case Constant.PROP_DEPORTMENT:
			value = deportment;
			break;

		case Constant.PROP_BRILLIANCE:
			value = brilliance;
			break;

		case Constant.PROP_CONFIDENCE:
			value = confidence;
			break;

		case Constant.PROP_FAME:
			value = fame;
			break;

		case Constant.PROP_MIXPOPULARITY:
			// Base plus style popularity, e.g. 300 + 50 gives 350; the sum is computed in int, so
			// it does not wrap at the short limit.
			value = popularity + stylePopularity;
			break;

		case Constant.PROP_SKILL_AFFINITY:			
			// Only level bits 0-3 are returned, so the result is 0..15.
			value = affinity&15;
			break;

		case Constant.PROP_SKILL_SEXY:
			value = sexy&15;
			break;

		case Constant.PROP_SKILL_ACTION:
			value = action&15;
			break;

		case Constant.PROP_SKILL_HUMOR:
			value = humor&15;
			break;

		case Constant.PROP_SKILL_VILLAIN:
			value = villain&15;
			break;

		case Constant.PROP_SKILL_REBELLIOUS:
			value = rebellious&15;
			break;

		case Constant.PROP_SKILL_INTELLECTUALITY:
			value = intellectuality&15;
			break;

		case Constant.PROP_SKILL_TOPIC:
			value = topic&15;
			break;

		case Constant.PROP_POPULARITY:
			// popularity without the style bonus
			value = this.popularity;
			break;

		case Constant.PROP_PRESSURE:
			value = this.pressure;
			break;

		case Constant.PROP_FATIGUE:
			value = this.fatigue;
			break;

		case Constant.PROP_CASH:
			value = this.cash;
			break;

		case Constant.PROP_SAVINGS:
			value = this.savings;
			break;
		}

		return value;
	}
	
	public void setProp(int prop , int value)
	{
		// Ids not listed are ignored. Short-typed stats keep only the low 16 bits, so 40000 is
		// stored as -25536.
		switch (prop)
		{
		case Constant.PROP_ACTING:
			this.acting = (short)value;
			break;

		case Constant.PROP_SINGING:
			this.singing = (short)value;
			break;

		case Constant.PROP_ELOQUENCE:
			this.eloquence = (short)value;
			break;

		case Constant.PROP_DEPORTMENT:
			this.deportment = (short)value;
			break;

		case Constant.PROP_BRILLIANCE:
			this.brilliance = (short)value;
			break;

		case Constant.PROP_CONFIDENCE:
			this.confidence = (short)value;
			break;

		case Constant.PROP_FAME:
			this.fame = (short)value;
			break;

		case Constant.PROP_MIXPOPULARITY:
		// Both ids write the base popularity; nothing in this method sets the style part.
		case Constant.PROP_POPULARITY:
			this.popularity = (short)value;
			break;

		case Constant.PROP_SKILL_AFFINITY:
			// Replaces bits 0-3 with the low 4 bits of value and keeps bits 4-31, e.g. affinity
			// 0x00012345 with value 7 becomes 0x00012347.
			affinity = ((value&0x0f)|(affinity &0xfffffff0));
			break;

		case Constant.PROP_SKILL_SEXY:
			sexy = ((value&0x0f)|(sexy &0xfffffff0));
			break;

		case Constant.PROP_SKILL_ACTION:
			action = ((value&0x0f)|(action &0xfffffff0));
			break;

		case Constant.PROP_SKILL_HUMOR:
			humor = ((value&0x0f)|(humor &0xfffffff0));
			break;

		case Constant.PROP_SKILL_VILLAIN:
			villain = ((value&0x0f)|(villain &0xfffffff0));
			break;

		case Constant.PROP_SKILL_REBELLIOUS:
			rebellious = ((value&0x0f)|(rebellious &0xfffffff0));
			break;

		case Constant.PROP_SKILL_INTELLECTUALITY:
			intellectuality = ((value&0x0f)|(intellectuality &0xfffffff0));
			break;

		case Constant.PROP_SKILL_TOPIC:
			topic = ((value&0x0f)|(topic &0xfffffff0));
			break;

		case Constant.PROP_PRESSURE:
			this.pressure = (short)value;
			break;

		case Constant.PROP_FATIGUE:
			this.fatigue = (short)value;
			break;

		case Constant.PROP_CASH:
			// Cash and savings are full ints, so unlike the short stats they keep values beyond
			// the 16-bit range.
			this.cash = value;
			break;

		case Constant.PROP_SAVINGS:
			this.savings = value;
			break;
		}
	}
	
	public int getStyle(int prop)
	{
		// Non-trait ids give 0.
		int value = 0;
		switch (prop)
		{
		case Constant.PROP_SKILL_AFFINITY:
			// Shift, then mask bits 4-7, e.g. 0x000012A3 gives 0xA = 10.
			value = (affinity>>4)&0x0f;
			break;

		case Constant.PROP_SKILL_SEXY:
			value = (sexy>>4)&0x0f;
			break;

		case Constant.PROP_SKILL_ACTION:
			value = (action>>4)&0x0f;
			break;

		case Constant.PROP_SKILL_HUMOR:
			value = (humor>>4)&0x0f;
			break;

		case Constant.PROP_SKILL_VILLAIN:
			value = (villain>>4)&0x0f;
			break;

		case Constant.PROP_SKILL_REBELLIOUS:
			value = (rebellious>>4)&0x0f;
			break;

		case Constant.PROP_SKILL_INTELLECTUALITY:
			value = (intellectuality>>4)&0x0f;
			break;

		case Constant.PROP_SKILL_TOPIC:
			value = (topic>>4)&0x0f;
			break;

		}

		return value;
	}
	
	public void setStyle(int prop , int value)
	{
		switch (prop)
		{

		case Constant.PROP_SKILL_AFFINITY:			
			// Clears bits 4-7 and puts the low 4 bits of value there, keeping level and
			// experience, e.g. affinity 0x0000AB05 with value 3 gives 0x0000AB35.
			affinity =(((value&0x0f)<<4)|(affinity &0xffffff0f));
			break;

		case Constant.PROP_SKILL_SEXY:
			sexy = (((value&0x0f)<<4)|(sexy &0xffffff0f));
			break;

		case Constant.PROP_SKILL_ACTION:
			action = (((value&0x0f)<<4)|(action &0xffffff0f));
			break;

		case Constant.PROP_SKILL_HUMOR:
			humor = (((value&0x0f)<<4)|(humor &0xffffff0f));
			break;

		case Constant.PROP_SKILL_VILLAIN:
			villain = (((value&0x0f)<<4)|(villain &0xffffff0f));
			break;

		case Constant.PROP_SKILL_REBELLIOUS:
			rebellious = (((value&0x0f)<<4)|(rebellious &0xffffff0f));
			break;

		case Constant.PROP_SKILL_INTELLECTUALITY:
			intellectuality = (((value&0x0f)<<4)|(intellectuality &0xffffff0f));
			break;

		case Constant.PROP_SKILL_TOPIC:
			topic = (((value&0x0f)<<4)|(topic &0xffffff0f));
			break;

		}		
	}
	
	public int getExp(int prop)
	{
		int value = 0;
		switch (prop)
		{		
		case Constant.PROP_SKILL_AFFINITY:			
			// The mask removes sign bits copied in by the arithmetic shift, so experience reads as
			// 0..16777215 even when bit 31 is set.
			value = (affinity>>8)&0x00ffffff;
			break;

		case Constant.PROP_SKILL_SEXY:
			value = (sexy>>8)&0x00ffffff;
			break;

		case Constant.PROP_SKILL_ACTION:
			value = (action>>8)&0x00ffffff;
			break;

		case Constant.PROP_SKILL_HUMOR:
			value = (humor>>8)&0x00ffffff;
			break;

		case Constant.PROP_SKILL_VILLAIN:
			value = (villain>>8)&0x00ffffff;
			break;

		case Constant.PROP_SKILL_REBELLIOUS:
			value = (rebellious>>8)&0x00ffffff;
			break;

		case Constant.PROP_SKILL_INTELLECTUALITY:
			value = (intellectuality>>8)&0x00ffffff;
			break;

		case Constant.PROP_SKILL_TOPIC:
			value = (topic>>8)&0x00ffffff;
			break;

		}

		return value;
	}
	
	/**
	 * Adds to a trait's experience and raises the level by at most one per call, up to the 4-bit
	 * maximum 15; anything past the next threshold stays as experience. Example: level 2,
	 * experience 25000, add 8000 gives 33000, which reaches 30000, so the level becomes 3 with 3000
	 * left.
	 */
	public void addExp(int prop , int value)
	{
		// mvalue becomes the new total experience; tvalue is reused, first for the old experience,
		// then for the level.
		int mvalue = value;
		int tvalue = 0;
		switch (prop)
		{
		case Constant.PROP_SKILL_AFFINITY:			
			tvalue = (affinity>>8)&0x00ffffff;
			mvalue += tvalue;
			tvalue = affinity & 0x0000000f;
			// A total far above the threshold still gains one level; the surplus stays as
			// experience and only counts toward the next level on a later call, even one with
			// value 0.
			if(tvalue < 15 && mvalue >=(UP_EXP*(tvalue+1)))
			{
				mvalue -=  (UP_EXP*(tvalue+1));
				
				tvalue++;
				// The level is written into the field first so that the line below, which copies
				// the low byte back from the field, keeps the new level rather than the old one.
				affinity =(((tvalue&0x0f))|(affinity &0xfffffff0));
			}
			
			// Stores the total's low 24 bits in bits 8-31; a total above 16777215 loses its high
			// bits.
			affinity = ((mvalue<<8)& 0xffffff00|(affinity &0x000000ff));
			break;

		case Constant.PROP_SKILL_SEXY:
			// Same steps as the affinity case, applied to this trait's field.
			tvalue = (sexy>>8)&0x00ffffff;
			mvalue += tvalue;
			tvalue = (sexy & 0x0000000f);
			if(tvalue < 15 && mvalue >= (UP_EXP*(tvalue+1)))
			{
				mvalue -= (UP_EXP*(tvalue+1));
				
				tvalue++;
				sexy =(((tvalue&0x0f))|(sexy &0xfffffff0));
			}
			sexy = ((mvalue<<8)& 0xffffff00|(sexy &0x000000ff));
			break;

		case Constant.PROP_SKILL_ACTION:
			tvalue = (action>>8)&0x00ffffff;
			mvalue += tvalue;
			tvalue = (action & 0x0000000f);
			if(tvalue < 15 && mvalue >= (UP_EXP*(tvalue+1)))
			{
				mvalue -= (UP_EXP*(tvalue+1));
				
				tvalue++;
				action =(((tvalue&0x0f))|(action &0xfffffff0));
			}
			action = ((mvalue<<8)& 0xffffff00|(action &0x000000ff));
			break;

		case Constant.PROP_SKILL_HUMOR:
			tvalue = (humor>>8)&0x00ffffff;
			mvalue += tvalue;
			tvalue = (humor & 0x0000000f);
			if(tvalue < 15 && mvalue >= (UP_EXP*(tvalue+1)))
			{
				mvalue -= (UP_EXP*(tvalue+1));
								
				tvalue++;
				humor =(((tvalue&0x0f))|(humor &0xfffffff0));
			}
			humor = ((mvalue<<8)& 0xffffff00|(humor &0x000000ff));
			break;

		case Constant.PROP_SKILL_VILLAIN:
			tvalue = (villain>>8)&0x00ffffff;
			mvalue += tvalue;
			tvalue = villain & 0x0000000f;
			if(tvalue < 15 && mvalue >= (UP_EXP*(tvalue+1)))
			{
				mvalue -= (UP_EXP*(tvalue+1));
								
				tvalue++;
				villain =(((tvalue&0x0f))|(villain &0xfffffff0));
			}
			villain = ((mvalue<<8)& 0xffffff00|(villain &0x000000ff));
			break;

		case Constant.PROP_SKILL_REBELLIOUS:
			tvalue = (rebellious>>8)&0x00ffffff;
			mvalue += tvalue;
			tvalue = (rebellious & 0x0000000f);
			if(tvalue < 15 && mvalue >= (UP_EXP*(tvalue+1)))
			{
				mvalue -= (UP_EXP*(tvalue+1));
				
				tvalue++;
				rebellious =(((tvalue&0x0f))|(rebellious &0xfffffff0));
			}
			rebellious = ((mvalue<<8)& 0xffffff00|(rebellious &0x000000ff));
			break;

		case Constant.PROP_SKILL_INTELLECTUALITY:
			tvalue = (intellectuality>>8)&0x00ffffff;
			mvalue += tvalue;
			tvalue = (intellectuality & 0x0000000f);
			if(tvalue < 15 && mvalue >= (UP_EXP*(tvalue+1)))
			{
				mvalue -= (UP_EXP*(tvalue+1));
								
				tvalue++;
				intellectuality =(((tvalue&0x0f))|(intellectuality &0xfffffff0));
			}
			intellectuality = ((mvalue<<8)& 0xffffff00|(intellectuality &0x000000ff));
			break;

		case Constant.PROP_SKILL_TOPIC:
			tvalue = (topic>>8)&0x00ffffff;
			mvalue += tvalue;
			tvalue = (topic & 0x0000000f);
			if(tvalue < 15 && mvalue >= (UP_EXP*(tvalue+1)))
			{
				mvalue -= (UP_EXP*(tvalue+1));
								
				tvalue++;
				topic =(((tvalue&0x0f))|(topic &0xfffffff0));
			}
			topic = ((mvalue<<8)& 0xffffff00|(topic &0x000000ff));
			break;
		}
	}
	
	/**
	 * Field order must match load exactly. Id, name and animation are not written; init supplies
	 * them. A write failure goes to the caller, which stops writing after the partial record.
	 */
	public void save(DataOutputStream dos) throws IOException
	{
		// A null stream writes nothing and raises no error.
		if (dos != null)
		{
			try
			{
				dos.writeByte(getLocation());
				dos.writeByte(getFriendliness());
				dos.writeBoolean(isMet());
				dos.writeBoolean(isPlayer());
				dos.writeByte(getStoryState());
				dos.writeBoolean(isDead());
				dos.writeByte(sex);
				dos.writeByte(age);
				// writeUTF cannot write null, so birthday and bloodtype must be set before saving.
				dos.writeUTF(birthday);
				dos.writeUTF(bloodtype);
				
				dos.writeShort(acting);
				dos.writeShort(singing);
				dos.writeShort(eloquence);
				dos.writeShort(deportment);
				
				dos.writeShort(brilliance);
				dos.writeShort(confidence);
				dos.writeShort(fame);
				// The base popularity goes here; the style part is written separately at the end
				// of the record.
				dos.writeShort(popularity);
				
				dos.writeShort(pressure);
				dos.writeShort(fatigue);
				dos.writeInt(savings);
				dos.writeInt(cash);
				
				// Each trait int is written whole, so level, style and experience are all kept.
				dos.writeInt(this.affinity);
				dos.writeInt(this.sexy);
				dos.writeInt(this.action);
				dos.writeInt(this.humor);
				
				dos.writeInt(this.villain);
				dos.writeInt(this.rebellious);
				dos.writeInt(this.intellectuality);
				dos.writeInt(this.topic);	
				
				dos.writeShort(stylePopularity);
						
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}

	/**
	 * Reads in the order save writes. A failure stops reading and goes to the caller; the fields
	 * after it keep their previous values.
	 */
	public void load(DataInputStream dis) throws IOException
	{
		// A null stream leaves every field as it was.
		if (dis != null)
		{
			try
			{
				setLocation(dis.readByte());
				setFriendliness(dis.readByte());	
				setMet(dis.readBoolean());
				setPlayer(dis.readBoolean());	
				setStoryState(dis.readByte());
				
				setDead(dis.readBoolean());
				// Fields of this class are assigned directly, bypassing the setters and their
				// narrowing casts, since the stream already holds the narrow types.
				sex = dis.readByte();
				age = dis.readByte();
				birthday = dis.readUTF();
				bloodtype = dis.readUTF();
				
				acting = dis.readShort();
				singing = dis.readShort();
				eloquence = dis.readShort();
				deportment = dis.readShort();
				
				brilliance = dis.readShort();
				confidence = dis.readShort();
				fame = dis.readShort();
				popularity = dis.readShort();
				
				pressure = dis.readShort();
				fatigue = dis.readShort();
				savings = dis.readInt();
				cash = dis.readInt();
				
				// Whole trait ints restore level, style and experience together.
				affinity = dis.readInt();
				sexy = dis.readInt();
				action = dis.readInt();
				humor = dis.readInt();
				
				villain = dis.readInt();
				rebellious = dis.readInt();
				intellectuality = dis.readInt();
				topic = dis.readInt();	
				
				stylePopularity = dis.readShort();
				
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}	
}
