/*
 * Holds one character's state: identity and animation loaded from a Lua table, friendliness kept
 * within 0–100, story and status flags, and a position. tick advances the current action's
 * animation frame. draw renders that frame shifted by the camera offset of the GameView obtained
 * from the GameMainLogic singleton.
 */
package cn.zaldelor.game.game;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameView;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;

public class GameCharacter {
	
	private Animation 	ani;	//动画
	private byte		id;
	private String		name;
	private boolean		met;
	private byte 		friendliness;
	private byte		location	= -1;
	private boolean		dead;
	private byte		storyState;
	private boolean		isPlayer;
	private int			x;
	private int			y;
	private byte		direction;
	
	private int 		actId;
	private short		frame;
	
	/**
	 * Reads array slots 1–3 (id, name, animation file). The animation loads only when none is set
	 * and the file name is non-empty, so re-initialising keeps an existing one. All progress flags
	 * reset, and the id is narrowed to a byte.
	 */
	public void init(LuaTable data) {
		/* 分别是ID，名字，动画 */
		id = (byte) BaseLib.rawTonumber(data.rawget(1)).longValue();
		name = BaseLib.rawTostring(data.rawget(2));
		String aniFile = BaseLib.rawTostring(data.rawget(3));
		if(ani==null && aniFile!=null && aniFile.equals("")==false) {
			ani = Animation.load(aniFile);
		}
		friendliness = 0;
		met = false;
		isPlayer = false;
		location = -1;
		dead = false;
		storyState = 0;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = (byte) id;
	}

	public Animation getAni() {
		return ani;
	}

	public void setAni(Animation ani) {
		this.ani = ani;
	}

	public int getActId() {
		return actId;
	}

	public short getFrame() {
		return frame;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMet() {
		return met;
	}

	public void setMet(boolean met) {
		this.met = met;
	}
	
	public byte getLocation() {
		return location;
	}

	public void setLocation(byte location) {
		this.location = location;
	}

	public byte getFriendliness() {
		return friendliness;
	}

	/**
	 * Clamps the value: 150 stores 100 and -5 stores 0.
	 */
	public void setFriendliness(int value) {
		if(value>100) {
			this.friendliness = 100;
		} else if(value<0) {
			this.friendliness = 0;
		} else {
			this.friendliness = (byte) value;
		}
	}

	/**
	 * t is a list of {threshold, amount} pairs. The first pair whose threshold is at least the
	 * current friendliness is applied, capped at 100, and the actual gain is returned. For
	 * example, at 30 with {{20,10},{50,5}} the second pair gives 35 and returns 5. Null, empty or
	 * no match returns 0.
	 */
	public int friendliness(LuaTable t) {
		int increase = 0;
		if(t!=null && t.len()>0) {
			for(int i=1; i<=t.len(); i++) {
				LuaTable lt = (LuaTable) t.rawget(i);
				int k = (int) BaseLib.rawTonumber(lt.rawget(1)).longValue();
				int v = (int) BaseLib.rawTonumber(lt.rawget(2)).longValue();
				if(friendliness<=k) {
					v += friendliness;
					if(v>100) {
						v = 100;
					}
					increase = v - friendliness;
					friendliness = (byte) v;
					break;
				}
			}
		}
		return increase;
	}
	
	public boolean isPlayer() {
		return isPlayer;
	}

	/**
	 * When marked as player, the character registers itself with the player. The cast requires
	 * this object to be a GameNPC; otherwise it throws ClassCastException.
	 */
	public void setPlayer(boolean isPlayer) {
		this.isPlayer = isPlayer;
		Player player = GameMainLogic.getInstance().getPlayer();
		if(isPlayer && player!=null) {
			player.setCharacter((GameNPC)this);
		}
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	/**
	 * Without an animation the call is ignored. Otherwise the frame restarts from what
	 * setActCurrentFrame returns for frame 0.
	 */
	public void setAction(int act) {
		if(ani!=null) {
			this.actId = act;
			this.frame = ani.setActCurrentFrame(act, 0);
		}
	}

	public boolean isDead() {
		return dead;
	}

	public void setDead(boolean dead) {
		this.dead = dead;
	}
	
	public byte getStoryState() {
		return storyState;
	}

	public void setStoryState(byte storyState) {
		this.storyState = storyState;
	}

	public void tick(){
		if(ani!=null) {
			frame = ani.nextFrame(actId, frame);
		}
	}
	
	public void draw(ICanvas g){
		GameView gv = GameMainLogic.getInstance().getGameView();
		if(ani!=null) {
			// The bit with value 4 in direction is passed as the final boolean.
			ani.draw(g, x + gv.getCameraX(), y + gv.getCameraY(), actId, frame, 0, (direction&4) != 0);
		}
	}

}
