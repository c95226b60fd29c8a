/*
 * Holds the player's money, a 48-slot bag, equipment slots and a date-sorted list of Plan entries,
 * and draws the sliding status bar. Bag methods keep stacks filled up to each item's stack size.
 * checkOrder validates a Work, order writes a Plan for each matching weekday, and getTodayWork,
 * refreshPlans, cancelWork and delWork read or prune that list against the game clock in
 * GameMainLogic. save and load write and read the same field order, so they must change together.
 * Most plan and style methods read the character field, so setCharacter must run before them.
 */
package cn.zaldelor.game.game;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * 
 * 玩家类
 * 
 */
public class Player {

	/**装备*/
	private Item[] equips;
	/**玩家拥有物品列表**/
	private Item[] bag;
	/**命令列表**/
	private Vector plans;
	/**
	 * Starts true in init and is kept across save and load.
	 */
	private boolean day30Limited;
	/**货币**/
	private int goldnote;
	
	/**玩家主角*/
	private GameNPC character;
	
	/**
	 * Frame state of a one-shot animation: tick advances frame within action actId and clears ani
	 * when the action ends; draw places it at drawX, drawY.
	 */
	private short frame;
	private int actId;
	private Animation ani;
	private int drawX,drawY;
	
	private ImageModule im;
	private Animation sysAni;
	/**
	 * showProp, propShowTick and offY drive the status bar's slide-in, hold and slide-out in
	 * drawProp.
	 */
	private boolean showProp;
	private int propShowTick;
	private int offY = -50;
	/**
	 * Game time of the last changeStyle call; it stays 0 until the first call or a load.
	 */
	private long styleChangeTime;
	
	public Player(){
		init();
	}
	/**
	 * Replaces the bag, equipment and plan list with empty ones. It leaves character,
	 * styleChangeTime and the animation state as they were.
	 */
	public final void init(){
		day30Limited = true;
		bag = new Item[48];
		equips = new Item[4];
		plans = new Vector(2,2);
		
		im = ImageModule.load("I_System.xmod");
		sysAni = Animation.load("I_System.xani");
		
		goldnote = 100;
	}
	public int getGoldnote() {
		return goldnote;
	}
	public void setGoldnote(int goldnote) {
		this.goldnote = goldnote;
	}
	public Vector getPlans() {
		return plans;
	}
	
	public boolean isDay30Limited() {
		return day30Limited;
	}
	public void setDay30Limited(boolean day30Limited) {
		this.day30Limited = day30Limited;
	}
	
	/**
	 * 获得当前执行的命令
	 */
	public Work getTodayWork(){
		// A plan only counts when its datetime equals the current game time exactly, and only a
		// work whose status is 2 is returned.
		GameMainLogic gl = GameMainLogic.getInstance();
		for(int i = 0; i < plans.size(); i++){
			Plan plan = (Plan)plans.elementAt(i);
			if(plan.getDatetime() == gl.getGameTimeInMillis()){
				for(int j = 0; j < gl.getWorks().size(); j++){
					Work work = (Work)gl.getWorks().elementAt(j);
					if(work.getId() == plan.getWorkId()){
						return work.getStatus()==2?work:null;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 获得物品数量
	 * @param itemId
	 */
	public int getItemNum(int itemId){
		int num = 0;
		for(int i=0;i<bag.length;i++){
			if(bag[i]!=null && bag[i].getItemId() == itemId){
				num += bag[i].getCount();
			}
		}
		return num;
	}
	/**
	 * 获得还可以装载物品数量
	 * @param item
	 */
	public int getItemLeftNum(Item item){
		int num = 0;
		if(item.getStack() == 1){
			for(int i=0;i<bag.length;i++){
				if(bag[i] ==null){
					num ++;
				}
			}
			return num;
		}else{
			for(int i=0;i<bag.length;i++){
				if(bag[i] ==null){
					num += item.getStack();
				}else if(bag[i].getItemId() == item.getItemId()){
					num = num + item.getStack() - bag[i].getCount();
				}
			}
			return num;
		}
	}
	
	/**
	 * 增加物品
	 * @param item
	 * @param count
	 */
	public void addItem(Item item,int count){
		if(item != null){
			if(item.getStack() == 1){
				for(int i=0;i<bag.length;i++){
					if(count <= 0) return;
					if(bag[i] == null){
						// Each non-stacking unit gets its own fresh Item from Item.getItem; count
						// only drops when a slot is filled.
						bag[i] = Item.getItem(item.getItemId());
						count--;
					}
				}
			}else{
				//找背包中可以累加的背包
				for(int i = 0; i < bag.length; i++){
					if(bag[i] ==null){
						continue;
					}else if(bag[i].getItemId() == item.getItemId()){
						// Room left in this slot; a full slot is skipped.
						int free = bag[i].getStack() - bag[i].getCount();
						if(free == 0){//该格物品已满
							continue;
						}else{//该格物品还可以装载
							if(free < count){
								bag[i].setCount(bag[i].getStack());
								count -= free;
								if(count == 0) return;
							}else{
								bag[i].setCount((byte)(bag[i].getCount() + count));
								return;
							}
						}
					}
				}
				//找到空的背包
				for(int i=0;i<bag.length;i++){
					if(bag[i] == null){
						Item tmp = Item.getItem(item.getItemId());
						if(count <= item.getStack()){
							tmp.setCount((byte)count);
							bag[i] = tmp;
							return;
						}else{
							tmp.setCount(tmp.getStack());
							count -= tmp.getStack();
							bag[i] = tmp;
						}
					}
				}
			}
		}
	}
	/**
	 * 删除物品
	 * @param item
	 */
	public void delItem(Item item){
		for(int i=0;i<bag.length;i++){
			if(bag[i] == item){
				bag[i] = null;
				break;
			}
		}
	}
	/**
	 * Also matches by reference; the slot is emptied when count covers its whole stack, otherwise
	 * the stack is reduced.
	 */
	public void delItem(Item item,int count){
		if(item != null){
			for(int i=0;i<bag.length;i++){
				if(bag[i] == item){
					if(bag[i].getCount()<=count){
						bag[i] = null;
						return;
					}else{
						bag[i].setCount((byte)(bag[i].getCount()-count));
						return;						
					}
				}
			}
		}
	}
	/**
	 * Takes units from slots in bag order and can empty several stacks. Example: slots of 5 and 8
	 * with count 7 → the first is cleared and the second drops to 6.
	 */
	public void delItem(int itemId,int count){
		if(count>0){
			for(int i=0;i<bag.length;i++){
				Item item = bag[i];
				if(item != null && item.getItemId() == itemId){
					if(item.getCount()>count){
						item.setCount((byte)(item.getCount()-count));
						return;
					}else{
						count -= item.getCount();
						bag[i] = null;
						if(count == 0) return;
					}
				}
			}			
		}
	}
	
	public Item[] getBag() {
		return bag;
	}
	public Item[] getEquips() {
		return equips;
	}

	public GameNPC getCharacter() {
		return character;
	}
	public void setCharacter(GameNPC character) {
		this.character = character;
	}
	
	/**
	 * 是否可以安排工作
	 * @param work
	 * @return 0可以安排工作;1未填写工作名称;2该工作已经安排;3条件不能满足;4有其它工作已经安排
	 */
	public int checkOrder(Work work){
		if(work == null){
			return 1;
		}
		{//该工作是否已经命令
			for(int i = 0; i < plans.size(); i++){
				Plan plan = (Plan)plans.elementAt(i);
				if(plan.getWorkId() == work.getId()){
					return 2;
				}
			}
		}
		
		{//性别、等级、属性是否达到要求
			// A work sex of 2 accepts either sex.
			if(work.getSex() != 2 && work.getSex() != character.getSex()){//主角性别不符合
				return 3;
			}
			if(work.getRequires()!=null){
				for(int i = 0; i < work.getRequires().length; i++){
					int require = work.getRequires()[i];
					// Low 8 bits select the property and the rest is the minimum value. Example:
					// (300<<8)|5 requires property 5 to be at least 300.
					int prop = require&0xff;
					int value = require>>8;
					if(value > character.getProp(prop)){
						return 3;
					}
				}				
			}
		}

		{//日期是否有冲突
			boolean bConflict = false;
			// First working day, shifted by the review period; order uses the same formula.
			long startTime = work.getStartup()+Constant.DAY_MILLIS*work.getReviewDays();
			GameMainLogic gl = GameMainLogic.getInstance();
			if(gl.getGameTimeInMillis() >= startTime){//不能安排已经过去的工作
				return 4;
			}
			Calendar calendar = Calendar.getInstance();
			Date date = new Date();
			checking:
			for(int i = 0; i < work.getTotalDays(); i++){//一天天核对
				date.setTime(i*Constant.DAY_MILLIS+startTime);
				calendar.setTime(date);
				// DAY_OF_WEEK runs from Sunday=1, so bit 0 of the week mask is Sunday. Example:
				// mask 0x3E selects Monday to Friday.
				int week = calendar.get(Calendar.DAY_OF_WEEK)-1;
				if((1<<week&work.getWeek())!=0){//这天需要工作
					for(int j = 0; j < plans.size(); j++){
						Plan plan = (Plan)plans.elementAt(j);
						if(plan.getDatetime() == (i*Constant.DAY_MILLIS+startTime)){
							// A plan with type 0 and work id 0 does not block the day.
							if(plan.getWorkType() != 0 || plan.getWorkId() != 0){
								bConflict = true;
								break checking;
							}
						}
					}
				}
			}
			if(bConflict) return 4;
			else return 0;
		}
	}
	
	/**
	 * 安排工作
	 * @param work
	 */
	public void order(Work work){
		long startTime = work.getStartup()+Constant.DAY_MILLIS*work.getReviewDays();
		Calendar calendar = Calendar.getInstance();
		Date date = new Date();
		for(int i = 0; i < work.getTotalDays(); i++){
			date.setTime(i*Constant.DAY_MILLIS+startTime);
			calendar.setTime(date);
			int week = calendar.get(Calendar.DAY_OF_WEEK)-1;
			if((1<<week&work.getWeek())!=0){//这天需要工作
				Plan plan = null;
				int j;
				for(j = 0; j < plans.size(); j++){
					plan = (Plan)plans.elementAt(j);
					if((i*Constant.DAY_MILLIS+startTime) <= plan.getDatetime()){
						break;
					}
				}
				if(j == plans.size()){//追加在最后
					plan = new Plan();
					plan.setDatetime((i*Constant.DAY_MILLIS+startTime));
					plans.addElement(plan);
				}else if(plan.getDatetime() > (i*Constant.DAY_MILLIS+startTime)){
					plan = new Plan();
					plan.setDatetime((i*Constant.DAY_MILLIS+startTime));
					plans.insertElementAt(plan, j);
				}
				plan.setWork(work.getId(), work.getType());
			}
		}
		work.setStatus(1);
	}
	
	/**
	 * 休息
	 * return true 已安排
	 */
	public boolean order(long timemillis,byte workType){
		Plan plan = null;
		int i;
		for(i = 0; i < plans.size(); i++){
			plan = (Plan)plans.elementAt(i);
			if(timemillis <= plan.getDatetime()){
				break;
			}
		}
		if(i == plans.size()){//追加在最后
			plan = new Plan();
			plan.setDatetime(timemillis);
			plans.addElement(plan);
		}else if(plan.getDatetime() > timemillis){
			plan = new Plan();
			plan.setDatetime(timemillis);
			plans.insertElementAt(plan, i);
		}
		plan.setWork(0, workType);
		return true;
	}
	
	/**
	 * 取消工作
	 * @param work
	 */
	public void cancelWork(Work work){
		// The penalty comes out of savings first and any shortfall from cash. Example: savings 50,
		// penalty 80 → savings 0 and cash reduced by 30. Cash can go negative.
		if(work.getStatus() == 2){
			//扣除违约金
			int savings = character.getProp(Constant.PROP_SAVINGS);
			int cash = character.getProp(Constant.PROP_CASH);
			savings -= work.getPenalty();
			if(savings <0 ){
				cash += savings;
				character.setProp(Constant.PROP_SAVINGS,0);
				character.setProp(Constant.PROP_CASH,cash);
			}else{
				character.setProp(Constant.PROP_SAVINGS,savings);
			}
		}
		delWork(work);
	}
	
	/**
	 * 删除工作
	 * @param work
	 */
	public void delWork(Work work){
		if(plans == null || plans.size()<=0){
			return;
		}
		work.setStatus(0);
		Vector tmp = new Vector(2,2);
		int i;
		for(i = 0; i < plans.size(); i++){
			Plan plan = (Plan)plans.elementAt(i);
			if(plan.getWorkId() == work.getId()){
				tmp.addElement(plan);
			}
		}
		for(i = 0; i < tmp.size(); i++){
			plans.removeElement(tmp.elementAt(i));
		}
		tmp.removeAllElements();		
	}
	/**
	 * 更新任务
	 */
	public void refreshPlans(){
		if(plans == null || plans.size()<=0){
			return;
		}
		GameMainLogic gl = GameMainLogic.getInstance();
		for(int j = 0; j < plans.size(); j++){
			Plan plan = (Plan)plans.elementAt(j);
			if(plan.getDatetime() < gl.getGameTimeInMillis()){
				plans.removeElement(plan);
				j--;
			}
		}
	}	
	
	/**
	 * 穿衣服
	 * @param styles
	 */
	public void changeStyle(byte[] styles){
		GameMainLogic gl = GameMainLogic.getInstance();
		if(styles != null){
			int value = 0;
			for(int i = Constant.PROP_SKILL_AFFINITY; i<=Constant.PROP_SKILL_TOPIC; i++){
				value += Math.abs(styles[i-Constant.PROP_SKILL_AFFINITY] - character.getStyle(i));
				character.setStyle(i, styles[i-Constant.PROP_SKILL_AFFINITY]);
			}
			value = (3-value)*8*(character.getProp(Constant.PROP_FAME)+1)/1000;
			if(value > 0) value = 0;
			character.setProp(Constant.PROP_POPULARITY, character.getProp(Constant.PROP_POPULARITY)+value);
			
			// Whole days from the last change to now, negated, give a second penalty capped at 0.
			// Example: 2 days, fame 999 → -2*8*1000/1000 = -16.
			value = (int)(((styleChangeTime - gl.getGameTimeInMillis())/Constant.DAY_MILLIS)*8L* (character.getProp(Constant.PROP_FAME)+1)/1000L);
			if(value > 0) value = 0;
			character.setProp(Constant.PROP_POPULARITY, character.getProp(Constant.PROP_POPULARITY)+value);
			
			styleChangeTime = gl.getGameTimeInMillis();
		}
	}
	
	/**
	 * 互动
	 * @param character
	 * @param type
	 */
	public void interactive(GameCharacter character,int type){
		LuaState luaState = GameMainLogic.getInstance().getLuaState();
		LuaClosure interactive = (LuaClosure)luaState.getEnvironment().rawget("interactive");
		luaState.call(interactive, character, new Long(type), null);
	}
	/**
	 * 综合信息
	 */
	public void showInfo(){
	}
	/**
	 * 存档
	 * @param dos
	 */
	public void save(DataOutputStream dos) throws IOException{
		if(dos == null) return;
		try{
			dos.writeBoolean(day30Limited);
			dos.writeInt(goldnote);
			dos.writeLong(styleChangeTime);
			{//背包
				dos.writeByte(bag.length);
				for(int i = 0; i < bag.length; i++){
					if(bag[i] == null){
						dos.writeShort(-1);
					}else{
						dos.writeShort(bag[i].getItemId());
						bag[i].save(dos);
					}
				}
			}
			{//装备
				dos.writeByte(equips.length);
				for(int i = 0; i < equips.length; i++){
					if(equips[i] == null){
						dos.writeShort(-1);
					}else{
						dos.writeShort(equips[i].getItemId());
						equips[i].save(dos);
					}
				}
			}
			{//待选工作
				// The plan count is written as a single byte.
				dos.writeByte(plans.size());
				for(int i = 0; i < plans.size(); i++){
					Plan plan = (Plan)plans.elementAt(i);
					dos.writeLong(plan.getDatetime());
					dos.writeShort(plan.getWork());
				}			
			}
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Fields read before an exception keep their new values, and the exception goes to the caller.
	 * The bag and equips arrays are resized to the saved lengths.
	 */
	public void load(DataInputStream dis) throws IOException{
		if(dis == null) return;
		try{
			day30Limited = dis.readBoolean();
			goldnote = dis.readInt();
			styleChangeTime = dis.readLong();
			{//背包
				bag = new Item[dis.readByte()];
				for(int i = 0; i < bag.length; i++){
					int itemid = dis.readShort();
					if(itemid == -1){
						continue;
					}else{
						Item item = Item.getItem(itemid);
						item.load(dis);
						bag[i] = item;
					}
				}								
			}
			{//装备
				equips = new Item[dis.readByte()];
				for(int i = 0; i < equips.length; i++){
					int itemid = dis.readShort();
					if(itemid == -1){
						continue;
					}else{
						Item item = Item.getItem(itemid);
						item.load(dis);
						equips[i] = item;
					}
				}			
			}
			{//待选工作
				int n = dis.readByte();
				plans.removeAllElements();
				for(int i = 0; i < n; i++){
					Plan plan = new Plan();
					plan.setDatetime(dis.readLong());
					plan.setWork(dis.readShort());
					plans.addElement(plan);
				}
			}
		}catch(Exception e){
			throw e;
		}
	}	
	public void tick(){
		if(ani != null){
			frame = ani.nextFrame(actId, frame);
			if(ani.isActionEnd(actId, frame)){
				ani = null;
			}
		}
		character.tick();
	}
	public void draw(ICanvas g){
		if(ani != null){
			ani.draw(g, drawX, drawY, actId, frame, 0, false);	
		}
		character.draw(g);
	}
	public void showProp(){
		showProp = true;
		offY = -50;
		propShowTick = 40;
	}
	/**
	 * Each call moves the bar 15 px. From -50 it reaches 0 on the fourth call (-35, -20, -5, then
	 * clamped), holds for 40 calls, then slides back to -50.
	 */
	public void drawProp(ICanvas g){
		if(im == null || sysAni == null) return;
		if(showProp){
			offY += 15;
			if(offY >= 0){
				offY = 0;
				propShowTick--;
				if(propShowTick <=0){
					propShowTick = 0;
					showProp = false;
				}
			}
		}else{
			offY -= 15;
			if(offY <=-50){
				offY = -50;
			}
		}
		// These two icons sit inside the tap regions that Scene.keyEventHandler maps to the game
		// menu and the system window.
		im.draw(g, 720, 0, 23, 0);
		im.draw(g, 640, 0, 22, 0);
		sysAni.draw(g, 0, offY, 2, 0, 0, false);
		
		GameMainLogic gl = GameMainLogic.getInstance();
		boolean bDraw = false;
		byte presX = 76, presY = 38;//压力爱心涨落
		short fatiX = 138;//疲惫爱心涨落
		short yearX = 175;//年份
		short moneyX = 373;//魔币
		byte numY = 15;
		Calendar calendar = gl.getCalendar();
		// The year is shown as two digits after subtracting 1000, so only its last two digits
		// appear.
		int year = calendar.get(Calendar.YEAR) - 1000, month = calendar.get(Calendar.MONTH) + 1, day = calendar.get(Calendar.DAY_OF_MONTH);
		// One heart per full 100 points, at most 5, each drawn 8 px higher than the last.
		int count = character.getProp(Constant.PROP_PRESSURE)/100;
		if(count > 5) count = 5;
		int i;
		for(i = 0; i < count; i++){
			im.draw(g, presX, offY + (presY - i*8), 20, 0);
		}
		count = character.getProp(Constant.PROP_FATIGUE)/100;
		if(count > 5) count = 5;
		for(i = 0; i < count; i++){
			im.draw(g, fatiX, (presY - i*8) + offY, 20, 0);
		}
		im.draw(g, yearX, numY + offY, year/10, 0);
		im.draw(g, yearX + 10, numY + offY, year%10, 0);
		im.draw(g, yearX + 43, numY + offY, month/10, 0);
		im.draw(g, yearX + 43 + 10, numY + offY, month%10, 0);
		im.draw(g, yearX + 88, numY + offY, day/10, 0);
		im.draw(g, yearX + 88 + 10, numY + offY, day%10, 0);
		int index = 0;
		{
			int money = character.getProp(Constant.PROP_CASH);
			if(money <0) money = 0;
			for(i = 9; i>0; i--){
				int tmp = 10;
				for(int j = 0; j < i-1; j++){
					tmp *=10;
				}
				int num = money/tmp;
				if(num != 0){
					bDraw = true;
					money = money - num*tmp;
				}
				if(bDraw){
					im.draw(g, moneyX+index*15, numY + offY, num, 0);
					index++;	
				}
			}
			im.draw(g, moneyX+index*15, numY + offY, money, 0);	
		}
	}
}
