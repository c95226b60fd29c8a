/*
 * Holds the single game-wide root window, which owns the Lua state, the window stack, the game
 * clock and the job list. init runs the Lua scripts and shows the title. After that, each EVT_WIN
 * event rebuilds the flat window list that draw and tick walk: drawing starts at the last
 * full-screen window and ticking at the last focused one. dayPassed advances the calendar one day,
 * drifts a style value, decays fame and popularity, and settles, removes and refills jobs through
 * generateWork. saveGame and loadGame write and read the same fixed sequence of fields to one
 * private file, and the parked Lua coroutine is resumed only by an event with a matching number.
 */
package cn.zaldelor.game.knightaspiration;

import android.content.Context;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.engine.GameLib;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.game.Player;
import cn.zaldelor.game.game.Scene;
import cn.zaldelor.game.game.Work;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.game.window.GameExit;
import cn.zaldelor.game.window.GameHelpAbout;
import cn.zaldelor.game.window.GameLoad;
import cn.zaldelor.game.window.GameMap;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.game.window.GamePause;
import cn.zaldelor.game.window.GameSound;
import cn.zaldelor.game.window.GameText;
import cn.zaldelor.game.window.GameTip;
import cn.zaldelor.game.window.GameTitle;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.LuaThread;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class GameMainLogic extends AbstractWindow implements IWindow
{
    /**
     * Game characters; saveGame and loadGame treat the first six as GameNPC entries and
     * initCharacters fills one per CHARACTERS row, so the array must be at least that long.
     */
    public GameCharacter[] characters;
    
    /**
     * Flat list of all descendant windows in pre-order, each parent before its children, rebuilt
     * by event; the root window itself is never in it.
     */
    private Vector wins;
    
    private GameView canvas;

    /**
     * Eagerly created singleton; the private constructor leaves every field empty until init runs.
     */
    private static GameMainLogic instance = new GameMainLogic();

    private Scene scene;
   
    private Player player;
    
    private GameMusic music = new GameMusic();
  
    /**
     * Index in wins of the last full-screen window found; draw starts there, so windows beneath it
     * are not painted.
     */
    private int drawIndex;
    
    /**
     * Index in wins of the last focused window found; tick starts there.
     */
    private int tickIndex;

    /**
     * Counts tick calls across the whole process, read through getCurrentTicks.
     */
    private static int ticks = 0;

    private IWindow gamePause;
    
    /**
     * Current jobs as Work objects; generateWork tops the list up to ten and dayPassed removes
     * settled ones.
     */
    private Vector works;
    
    private int storyState ;
    
    private Calendar calendar;
    
    private long gameTimeInMillis ;
    
    private long startTimeMillis ;
    
    private LuaState luaState;
    
    /**
     * String table returned by string.luac, read by getString with Lua's 1-based indexes.
     */
    private static LuaTable GAME_STR;
    
    private IWindow formWindow;

    /**
     * Eight packed style values: the low four bits hold a level that dayPassed keeps within 0..10,
     * bit 0x10 holds the drift direction (clear means rising, set means falling), and the upper
     * bits are preserved.
     */
    private byte[] style;
    
    private GameView gameView;
    
    private GameCMActivity cmActivity;
    
    /**
     * Lua thread waiting for an event; resume runs it only when its event number matches.
     */
    private LuaThread coroutine;


    private GameMainLogic()
    {
    }

    /**
     * Must run once before any other method that touches Lua, works or style. The scripts run in
     * order, global then GameUI then string, each in the shared environment, so later scripts can
     * use globals set by earlier ones. The last script's return value becomes the string table,
     * and the title window is added last.
     */
    public void init()
    {
        wins = new Vector(2, 2);
        works = new Vector(2, 2);
        style = new byte[8];
        calendar = Calendar.getInstance();
        luaState = new LuaState(System.out);
        GameLib.register(luaState);
        LuaClosure callback = luaState.loadByteCodeFromResource("global.luac", luaState.getEnvironment());
        luaState.call(callback , null, null, null);
        callback = luaState.loadByteCodeFromResource("GameUI.luac", luaState.getEnvironment());
        luaState.call(callback , null, null, null);
        callback = luaState.loadByteCodeFromResource("string.luac", luaState.getEnvironment());
        GAME_STR = (LuaTable) luaState.call(callback, null, null, null);
        this.loadTitle();
    }
    
    public GameView getGameView()
    {
        return gameView;
    }
    
    public void setGameView(GameView gv)
    {
        gameView = gv;
    }
    
    public GameCMActivity getCmActivity() {
		return cmActivity;
	}

	public void setCmActivity(GameCMActivity cmActivity) {
		this.cmActivity = cmActivity;
	}


	public IWindow getFormWindow()
    {
        return formWindow;
    }

    public void setFormWindow(IWindow formWindow)
    {
        this.formWindow = formWindow;
    }

    /**
     * Tops the job list up to ten entries drawn from the Lua WORKS table, skipping ids already
     * present; requires player to be set. Nothing happens when WORKS is absent.
     */
    private void generateWork()
    {
        LuaTable t = (LuaTable) luaState.getEnvironment().rawget("WORKS");
        if(t == null){
        	return;
        }

        int hard = 0; //角色属性对应的难度
        int i = 0;    //工作表的索引
        for(i = 0; i <= 7; i++)
        {
            hard += player.getCharacter().getProp(i);
        }
        // The first eight properties are summed and divided by 80, so a sum of 1600 gives a level
        // of 20.
        hard /= 80;

        int dltHard = 20; //难度下限差值
        Vector works1 = new Vector(2, 2); //符合现在以及稍低水平难度的工作列表
        Vector works2 = new Vector(2, 2); //所有可选工作列表

        // Every row of WORKS is scanned. A row's first field is its id and its seventh field is
        // its difficulty.
        for(i = 1; i <= t.len(); i++)
        {
        	boolean validWork = true;
        	LuaTable lt = (LuaTable) t.rawget(i);
        	int id = (int) BaseLib.rawTonumber(lt.rawget(1)).longValue();
        	for(int j = 0; j < works.size(); j++)
            {
                Work work = (Work) works.elementAt(j);
                if(work.getId() == id)
                {
                	validWork = false;
                    break;
                } //发现有工作,不需要加到任意列表中
            }
        	if(validWork)
        	{ //works中没有这个工作
                // Difficulty is narrowed to a byte, so it is compared within -128..127.
                int workHard = (byte) BaseLib.rawTonumber(lt.rawget(7)).longValue();
                // With a level of 20 the lower bound is 0, so any job with difficulty 0..40 goes
                // into the near-level list; every job not already held goes into the full list
                // either way.
                if(hard - dltHard <= workHard)  //考虑以稍低难度开始新的工作
                {
                    if(workHard <= 40)      //难度上限为40
                        works1.addElement(new Integer(id));
                }
                works2.addElement(new Integer(id));
        	}
        }
        // If the list already holds ten or more jobs, the count is zero or negative and the loop
        // below adds nothing.
        int generateNum = 10 - works.size(); //计算应当新增的岗位数
        for(i = 0; i < generateNum; i++)
        {
            if(works1.isEmpty() && works2.isEmpty())
                break; //两个列表都为空

            int gen = 0;
            Work work;
            // When the near-level list is empty the full list is used; a chosen id is removed from
            // both lists by value, so it cannot be picked twice.
            if(TMFunctions.RandomPositive(100) < 50 && works1.isEmpty() == false)  //50%概率从works1中选取
            {
                gen = TMFunctions.RandomPositive(works1.size());
                work = Work.getWork((Integer) works1.elementAt(gen));
                works2.removeElement(works1.elementAt(gen)); //两个列表都移除,避免重复选取
                works1.removeElementAt(gen);
            }
            else
            {
                gen = TMFunctions.RandomPositive(works2.size());
                work = Work.getWork((Integer) works2.elementAt(gen));
                works1.removeElement(works2.elementAt(gen));
                works2.removeElementAt(gen);
            }
            works.addElement(work);
        }
    }

    /**
     * Returns the topmost Scene or GameMap in the flat list, or null when neither is present;
     * windows above it, such as menus, are skipped.
     */
    public IWindow getTopWin()
    {
    	IWindow win = null;
        for(int i = wins.size() - 1; i >= 0; i--)
        {//从上至下找出第一个场景或地图窗口
            win = (IWindow) wins.elementAt(i);
            if(win instanceof Scene || win instanceof GameMap)
            {
                break;
            }
            win = null;
        }
        return win;
    }
    
    public LuaThread getCoroutine() {
		return coroutine;
	}

	public void setCoroutine(LuaThread coroutine) {
		this.coroutine = coroutine;
	}

	/**
	 * The stored thread is cleared before the Lua resume function is called, so a thread that
	 * parks itself again during that call is kept rather than overwritten. Events that do not
	 * match leave the thread waiting.
	 */
	public void resume(int evt, Object ret)
    {
        if(coroutine != null && coroutine.getEvent() == evt)
        {
        	LuaThread thread = coroutine;
            coroutine = null;
            LuaClosure resume = (LuaClosure) luaState.getEnvironment().rawget("resume");
            luaState.call(resume, thread , ret, null);
        }
    }
    
    public Vector getWorks()
    {
        return works;
    }
    
    public Calendar getCalendar()
    {
        return calendar;
    }
        
    public long getGameTimeInMillis()
    {
        return gameTimeInMillis;
    }
    public long getStartTimeMillis()
    {
        return startTimeMillis;
    }
    
    public IWindow getGamePause()
    {
        return gamePause;
    }

    public LuaState getLuaState()
    {
        return luaState;
    }
    public int getStoryState()
    {
        return storyState;
    }

    public void setStoryState(int storyState)
    {
        this.storyState = storyState;
    }

    public static GameMainLogic getInstance()
    {
        return instance;
    }

    public void setGameScreen(GameView gc)
    {
        canvas = gc;
    }

    public Scene getScene()
    {
        return scene;
    }

    public void setScene(Scene scene)
    {
        this.scene = scene;
    }

    public void setPlayer(Player actor)
    {
        this.player = actor;
    }

    public Player getPlayer()
    {
        return this.player;
    }
    
    /**
     * Runs the script for the player's character, named from its id: id 3 loads actor3.luac. Does
     * nothing when no player is set.
     */
    public void loadPlayerLua()
    {
        if(player != null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("actor");
            sb.append(this.player.getCharacter().getId());
            sb.append(".luac");
            LuaClosure callback = luaState.loadByteCodeFromResource(sb.toString(), luaState.getEnvironment());
            luaState.call(callback, null, null, null);
        }
    }

    public GameMusic getMusic()
    {
        return music;
    }

    public void keyHandler(int key, int evt)
    {
        notifyKeyEvent(key, evt);
    }

    /**
     * Depth-first walk of the window tree that appends each window after its parent. Later matches
     * overwrite drawIndex and tickIndex, so the last full-screen and focused windows visited win.
     */
    private void getWindows(IWindow win)
    {
        if(win != this)
        {
            wins.addElement(win);
            if(win.isFullScreen())
            {
                drawIndex = wins.size() - 1;
            }
            if(win.isFocus())
            {
                tickIndex = wins.size() - 1;
            }
        }
        if(win.getChilds() == null || win.getChilds().isEmpty())
        {
            return;
        }
        for(int i = 0 ; i < win.getChilds().size(); i++)
        {
            getWindows((IWindow) win.getChilds().elementAt(i));
        }
    }

    /**
     * Indexes at or past the array length read as 0.
     */
    public byte getStyle(int index)
    {
        if(index >= style.length)
            return 0;
        return style[index];
    }

    @Override
    public void draw(ICanvas g)
    {
        // The small font is set before every frame; windows below drawIndex are covered by a
        // full-screen window and are skipped.
        g.setFont(GameText.SMALL_FONT);
        for(int i = drawIndex ; i < wins.size(); i++)
        {
            IWindow window = (IWindow) wins.elementAt(i);
            window.draw(g);
        }
    }

    @Override
    public void tick()
    {
        // Only the focused window and those after it in the list are ticked; the global counter
        // rises once per call.
        for(int i = tickIndex ; i < wins.size(); i++)
        {
            IWindow window = (IWindow) wins.elementAt(i);
            window.tick();
        }
        ticks++;
    }
        
    /**
     * Pauses the music and adds a pause window only when none is among the children, so repeated
     * pause calls do not stack windows.
     */
    public void gamePaused()
    {
        music.pause();
        if(gamePause == null || !contains(gamePause))
        {
            gamePause = new GamePause();
            add(gamePause);
        }
    }

    public static int getCurrentTicks()
    {
       return ticks;
    }
    
    public static String getString(int index)
    {
        // Returns null for indexes past the table length or before init has loaded the table.
        return GAME_STR != null && index <= GAME_STR.len() ? BaseLib.rawTostring(GAME_STR.rawget(index)) : null;
    }
    

    @Override
    public void event(int evt, Object win, Object value)
    {
        // A window event rebuilds the flat window list. drawIndex starts at 0, so every window is
        // drawn when none is full-screen.
        if(evt == EVT_WIN)
        {
            wins.removeAllElements();
            drawIndex = 0;
            this.getWindows(this);
        }
    }
    
    /**
     * True when the save file can be opened; a missing file makes openFileInput throw, which is
     * swallowed and leaves false. The stream is closed at once.
     */
    public boolean checkLoadGame()
    {
        boolean ret = false;
        Context context = gameView.getContext();
        FileInputStream fis = null;
        try
        {
            fis = context.openFileInput(Constant.RMS_NAME);
            if(fis != null)
            {
                ret = true;
            }
        }
        catch(Exception ex)
        {
        }
        finally
        {
            if(fis != null)
            {
                try
                {
                    fis.close();
                }
                catch(Exception e)
                {
                }
            }
        }
        
        return ret;
        
    }
    

    /**
     * Does nothing without a player. The record is: story state as one byte; game time and start
     * time as longs; eight style bytes; the job count as one byte; then, per job, its id as a
     * short, start time as a long, and status and finished count as bytes; then six NPC records
     * and the player record. loadGame must read the same order.
     */
    public void saveGame()
    {
        Context context = gameView.getContext();
        FileOutputStream fos = null;
        
        if(player != null)
        {
            try
            {
                fos = context.openFileOutput(Constant.RMS_NAME, Context.MODE_PRIVATE);
                DataOutputStream dos = new DataOutputStream(fos);
                // Only the low eight bits are written; loadGame reads them back signed, so values
                // above 127 return negative.
                dos.writeByte(this.storyState);
                dos.writeLong(this.gameTimeInMillis);
                dos.writeLong(this.startTimeMillis);                
                for(int i = 0; i < this.style.length; i++)
                {
                    dos.writeByte(this.style[i]);
                }
                dos.writeByte(this.works.size());
                for(int i = 0 ; i < this.works.size(); i++)
                {
                    Work work = (Work) works.elementAt(i);
                    dos.writeShort(work.getId());
                    dos.writeLong(work.getStartup());
                    dos.writeByte(work.getStatus());
                    dos.writeByte(work.getFinished());
                }
                for(int i = 0; i < 6; i++)
                {
                    GameNPC comp = (GameNPC) this.characters[i];
                    comp.save(dos);
                }
                player.save(dos);
                dos.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                if(fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }
    }
    
    /**
     * Replaces player with a fresh Player before reading, then restores fields in the order
     * saveGame wrote them and sets the calendar from the saved game time. Any exception, including
     * a missing file, is only logged, and whatever was read before it stays in place.
     */
    public void loadGame()
    {
        Context context = gameView.getContext();
        FileInputStream fis = null;
        try
        {
            player = new Player();
            fis = context.openFileInput(Constant.RMS_NAME);
            DataInputStream dis = new DataInputStream(fis);
            if(dis == null)
            {
                return;
            }
            this.storyState = dis.readByte();
            this.gameTimeInMillis = dis.readLong();
            this.startTimeMillis = dis.readLong();
            Date date = new Date();
            date.setTime(this.gameTimeInMillis);
            calendar.setTime(date);
            for(int i = 0; i < this.style.length; i++)
            {
                this.style[i] = dis.readByte();
            }
            int size = dis.readByte();
            // The saved works replace the current list.
            this.works.removeAllElements();
            for(int i = 0; i < size; i++)
            {
                // Each job is rebuilt from the WORKS data by id, then its saved progress is
                // applied.
                Work work = Work.getWork(dis.readShort());
                work.setStartup(dis.readLong());
                work.setStatus(dis.readByte());
                work.setFinished(dis.readByte());
                this.works.addElement(work);
            }
            for(int i = 0; i < 6; i++)
            {
                GameNPC comp = (GameNPC) this.characters[i];
                comp.load(dis);
            }
            player.load(dis);
            dis.close();
        }
        catch(Exception ex)
        {
            System.out.println("载入游戏异常");
        }
        finally
        {
            if(fis != null)
            {
                try
                {
                    fis.close();
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    /**
     * Reloads the characters from Lua, then deletes the save file so that checkLoadGame reports
     * false.
     */
    public void newGame()
    {
        this.initCharacters();
    	Context context = gameView.getContext();
        context.deleteFile(Constant.RMS_NAME);
    }
    
    /**
     * Resets the story, clock and jobs for a fresh game; player must already be set, because
     * generateWork reads its properties. Calendar months count from zero, so month 5 is June and
     * the start date is 15 June 1012; the time-of-day fields keep their current values.
     */
    public void initGame()
    {
        storyState = 0;
        calendar.set(Calendar.YEAR, 1012);
        calendar.set(Calendar.MONTH, 5);
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        gameTimeInMillis = calendar.getTime().getTime();
        startTimeMillis = gameTimeInMillis;
        works.removeAllElements();
        this.generateWork();
        for(int i = 0; i < this.style.length; i++)
        {
            // Each style gets a random starting level and a random drift-direction bit.
            style[i] = (byte) TMFunctions.RandomPositive(10);
            if(TMFunctions.RandomPositive(2) == 1)
            {
                style[i] |= 0x10;
            }
        }
        
    }

    /**
     * The Lua gameTitle function receives the new title window and returns the table that
     * configures it.
     */
    public void loadTitle()
    {
        GameTitle title = new GameTitle(); 
        LuaClosure luaExecutor = (LuaClosure) luaState.getEnvironment().rawget("gameTitle");
        LuaTable t = (LuaTable) luaState.call(luaExecutor, title, null, null);
        title.init(t);
        this.add(title);
    }

    //经历天数
    public IWindow dayPassed()
    {
        // Advances the game clock one day and syncs the calendar; returns a tip for the last job
        // settled today, or null when none settled.
        gameTimeInMillis += Constant.DAY_MILLIS;
        Date date = new Date();
        date.setTime(gameTimeInMillis);
        calendar.setTime(date);
        int value;
        // On the first of each month one random style moves one step. For example, a level of 10
        // with the direction bit clear rises to 11 and is clamped back to 10, while a reversal
        // from level 0 with the bit set clears the bit and gives 1.
        if(this.calendar.get(Calendar.DAY_OF_MONTH) == 1)//每月1号
        {
            int index = TMFunctions.RandomPositive(style.length); //随机选择一项风格
            int prob = TMFunctions.RandomPositive(100); //变化方向的概率
            value = style[index] & 0x0f;
            if(prob < 80) //80%按当前方向变化
            {
                {
                    if((style[index] & 0x10) == 0)
                    	value++;
                    else
                    	value--;
                }
            } //20%反转方向
            else
            {
                if((style[index] & 0x10) == 0)
                {
                	value--;
                    style[index] |= 0x10; //设置方向位
                }
                else
                {
                	value++;
                    style[index] &= 0xef; //清除方向位
                }
            }
            if(value > 10)
            	value = 10;
            if(value < 0)
            	value = 0;
            style[index] = (byte) ((style[index] & 0xf0) | value);
            // Popularity from style is the summed distance between each style level and the
            // character's style values 8..15, turned into (20 - distance) * (fame + 1) / 1000 * 10
            // in integer steps. Distance 5 with fame 999 gives 150, and with fame 99 the same
            // distance gives 10; a distance above 20 makes the result negative.
            value = 0; //计算风格与角色的差距
            for (int i = 0; i < style.length; i++) {
            	value += Math.abs((style[i] & 0x0f) - player.getCharacter().getStyle(i + 8));
			}
            value = (20 - value) * (player.getCharacter().getProp(Constant.PROP_FAME) + 1) / 1000 * 10;
            player.getCharacter().setStylePopularity((short)value);
            
        }
        value = player.getCharacter().getProp(Constant.PROP_FAME); //每天减1,最小为0
        if(--value < 0)
        	value = 0;
        player.getCharacter().setProp(Constant.PROP_FAME, value);
        
        value = player.getCharacter().getProp(Constant.PROP_POPULARITY) - 1; //每天减1,最小为0
        if(value < 0)
        	value = 0;
        player.getCharacter().setProp(Constant.PROP_POPULARITY, value);

        GameTip gt = null;
        // Jobs to drop are collected first and removed after the loop, so the index-based scan is
        // not disturbed.
        Vector tmp = new Vector(2, 2);
        for(int i = 0; i < this.works.size(); i++)
        {
            Work work = (Work) this.works.elementAt(i);
            switch(work.getStatus())
            {
                // Status 0: the job is dropped once its review period has ended. With start time S
                // and three review days, that happens on the first day the clock reaches S plus
                // three days.
                case 0:
                	// reviewDays is multiplied by the long DAY_MILLIS, so the deadline is computed in
                	// long.
                	if(gameTimeInMillis >= work.getStartup() + work.getReviewDays() * Constant.DAY_MILLIS)
                	{ //超过审核时间,移除该工作
                        tmp.addElement(work);                		
                	}
                    break;
                // Status 1: when the review period ends, the prepaid amount is added to savings
                // and the job moves to status 2.
                case 1:
                    if(gameTimeInMillis >= work.getStartup() + work.getReviewDays() * Constant.DAY_MILLIS)
                    {
                    	boolean successed = true;
                        if(successed) //审核通过
                        {
                        	//发放预付款
                            value = player.getCharacter().getProp(Constant.PROP_SAVINGS);
                            value = value + work.getPrepaid();
                            player.getCharacter().setProp(Constant.PROP_SAVINGS, value);
                            work.setStatus(2);
                        }
                        else
                        {
                            tmp.addElement(work);
                            player.delWork(work);
                        }
                    }
                    break;
                // Status 2: a job whose finished count reaches its period pays the rest of its
                // salary. Otherwise it is cancelled once review days plus total days have passed.
                // Both cases build a tip, and a later job's tip replaces an earlier one.
                case 2:
                    if(work.getFinished() >= work.getPeriod())
                    { //已经做完了工作
                		value = player.getCharacter().getProp(Constant.PROP_SAVINGS);
                        value = value + work.getSalary() - work.getPrepaid();
                        player.getCharacter().setProp(Constant.PROP_SAVINGS, value); //发放剩余工资
                        tmp.addElement(work);
                        player.delWork(work);
                        StringBuffer sb = new StringBuffer();
                        sb.append(work.getName());
                        sb.append(" ");
                       	sb.append(getString(154));
                        gt = new GameTip(160, 160, sb.toString(), null, null, 0x4CD3F5);
                    }
                    else if(gameTimeInMillis >= work.getStartup() + (work.getTotalDays() + work.getReviewDays()) * Constant.DAY_MILLIS)
                    { //超过期限仍未完成
                        tmp.addElement(work);
                        player.cancelWork(work);
                        StringBuffer sb = new StringBuffer();
                        sb.append(work.getName());
                        sb.append(" ");
                       	sb.append(getString(153));
                        gt = new GameTip(160, 160, sb.toString(), null, null, 0xF6FF00);
                    }
                    break;
                default:
                    break;
            }
        }
        for(int i = 0; i < tmp.size(); i++)
        {
            works.removeElement(tmp.elementAt(i));
        }
        tmp.removeAllElements();
        // Dropped jobs free room, so the list is refilled toward ten.
        this.generateWork();
        for(int i = 0; i < this.characters.length ; i++)
        { //重置所有角色的位置
            this.characters[i].setLocation((byte)-1);
        }
        return gt;
    }
    
    public void loadGameMenu(int type)
    {
        GameMenu menu = new GameMenu(type);
        menu.init();
        this.add(menu);
    }
    
    /**
     * Clears every child window and the pause and scene references, reinitializes the view, and
     * shows a loading window for the level.
     */
    public void loadGameLevel(int level)
    {
        removeAll();
        gamePause = null;
        scene = null;
        GameMainLogic.getInstance().getGameView().init();
        GameLoad gameload = new GameLoad(1, level);
        add(gameload);
    }
    
    public void loadGameSound(int type)
    {
        GameSound sound = new GameSound(type);
        sound.init();
        this.add(sound);
    }
    
    public void loadGameMap(boolean daypassed, boolean checkStory)
    {
        GameMap map = new GameMap(daypassed, checkStory);
        map.init();
        this.add(map);
    }
    
    public void loadGameHelpAbout(int type)
    {
        GameHelpAbout helpAbout = new GameHelpAbout(type);
        helpAbout.init();
        this.add(helpAbout);
    }
    
    /**
     * Type 1 stops and releases the background music before the exit window opens.
     */
    public void loadGameExit(int type)
    {
        if(type == 1)
        {
            music.stop();
        }
        GameExit gameExit = new GameExit(type);
        gameExit.init();
        add(gameExit);
    }
    
    
    /**
     * Row i of the Lua CHARACTERS table initializes characters[i-1].
     */
    public void initCharacters()
    {
        LuaTable actors = (LuaTable) luaState.getEnvironment().rawget("CHARACTERS");
        for (int i = 1; i <= actors.len(); i++) {
			characters[i-1].init((LuaTable) actors.rawget(i));
		}
    }
    
    /**
     * Index 0 lifts the thirty-day limit whatever the result; index 1 adds 2000 gold notes only on
     * success. Both save right away, and other indexes are ignored.
     */
    public void SMSCallback(int index, boolean result)
    {
        switch(index)
        {
            case 0:
                player.setDay30Limited(false);
                this.saveGame();
                break;
            case 1:
                {
                    if(result)
                    {
                        player.setGoldnote(player.getGoldnote() + 2000);
                        this.saveGame();
                    }                   
                    break;
                }
            default:
                break;
        }
    }
    
  //结束进程
    public void exitGame()
	{
		// Ends the whole process immediately, without saving.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    
}
