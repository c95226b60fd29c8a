/*
 * Runs the start-up sequence: logos, colour fills and animations appear one entry at a time, then
 * a loading window, then an optional title sequence that waits for a key. Entries live in two
 * parallel vectors. logos holds the drawable. types holds its kind: an Integer (-1 bitmap, -2
 * colour, or act << 16 | frame for an animation), or a Vector of such Integers for a group drawn
 * together, matching a Vector at the same index in logos. draw moves the index process forward;
 * event reacts to child windows closing. In title mode, key presses either skip to the last title
 * or leave for the game menu.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.game.effect.WinEffect;
import cn.zaldelor.game.engine.GameLib;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameMusic;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

public class GameTitle extends AbstractWindow implements IWindow
{
    /**
     * Milliseconds a single bitmap entry stays on screen.
     */
    static private int INTERVAL = 2000;
    /**
     * Index of the entry being shown; it stays -1 until the first draw records the start time.
     */
    private int process = -1;
    private long stime;
    private GameLoad gameLoad;
    private boolean bTitle;
    private GameSound gameSound = null;
    private IWindow winEffect, cgEffect;
    private Vector logos = new Vector(2, 2);
    private Vector types = new Vector(2, 2);
    private int x, y;
    private long color;
    private String keypressTip;
    private LuaTable ltTitles;
    private int align;
    /**
     * Bit i is set once member i of the current group has finished, so only the first 32 members
     * of a group can be tracked.
     */
    private int finishTag;
    /**
     * Number of leading entries during which the CG effect is drawn over a group in title mode.
     */
    private int stopFrame;

    /**
     * Reads the keys Logos, Title, CG_Effect and Title_Effect. Logos are loaded now; Title is only
     * kept, and is loaded after the loading window closes.
     */
    public void init(LuaTable t)
    {
        if (t != null)
        {
            LuaTable ltLogos = (LuaTable)t.rawget("Logos");
            addLogo(ltLogos);
            ltTitles = (LuaTable)t.rawget("Title");
            LuaTable lt = (LuaTable)t.rawget("CG_Effect");
            if (lt != null)
            {
                // Each CG_Effect field is converted from a Lua number and narrowed. effect becomes
                // the byte type for WinEffect, and the tick values feed its shade timing.
                byte type = (byte)BaseLib.rawTonumber(lt.rawget("effect")).longValue();
                int startY = (int)BaseLib.rawTonumber(lt.rawget("startY")).longValue();
                int endY = (int)BaseLib.rawTonumber(lt.rawget("endY")).longValue();
                int brightTime = (int)BaseLib.rawTonumber(lt.rawget("brightTick")).longValue();
                int darkTime = (int)BaseLib.rawTonumber(lt.rawget("darkTick")).longValue();
                int shadeTime = (int)BaseLib.rawTonumber(lt.rawget("shadeTick")).longValue();
                stopFrame = (int)BaseLib.rawTonumber(lt.rawget("stopFrame")).longValue();
                cgEffect = new WinEffect(type);
                ((WinEffect)cgEffect).initShade(startY, endY, brightTime, darkTime, shadeTime);
            }
            lt = (LuaTable)t.rawget("Title_Effect");
            if (lt != null)
                winEffect = GameLib.createWinEffect(lt);
        }
    }

    public void setKeypressTip(String tip, int x, int y, int color, int bgColor, int align)
    {
        keypressTip = tip;
        this.x = x;
        this.y = y;
        this.color = bgColor;
        // Both colours are packed into one long: background in the high 32 bits, and the text
        // colour masked to the low 32 so a negative int cannot sign-extend over the background.
        // bgColor 0x10 with color 0xFF gives 0x10000000FF.
        this.color = this.color << 32 | (color & 0xffffffffL);
        this.align = align;
    }

    /**
     * Appends entries from a Lua array. A png string becomes a single bitmap entry. A table whose
     * scan reaches an xani string becomes a single animation entry, taking the table's second
     * element as the action; the table's other elements form one group. Any exception, including
     * from a null table, ends the loop and keeps what was already added.
     */
    public void addLogo(LuaTable lt)
    {
        try
        {
            int n = lt.len();
            for (int i = 1; i <= n; i++)
            {
                Object obj = lt.rawget(i);
                if (obj instanceof String)
                {
                    if (((String)obj).endsWith("png"))
                    {
                        BitmapRef image = ResourceManager.getBitmapRef((String)obj);
                        logos.addElement(image);
                        types.addElement(new Integer(-1));
                    }
                } else if (obj instanceof LuaTable)
                {
                    LuaTable t = (LuaTable)obj;
                    int m = t.len();
                    Vector sLogos = null;
                    Vector sTypes = null;
                    for (int j = 1; j <= m; j++)
                    {
                        Object obj1 = t.rawget(j);
                        // An xani string ends the scan of this table. Members gathered before it
                        // are still added below as a group, after the animation entry.
                        if (obj1 instanceof String && ((String)obj1).endsWith("xani"))
                        {
                            Animation ani = Animation.load((String)obj1);
                            int act = (int)BaseLib.rawTonumber(t.rawget(2)).longValue();
                            int frm = ani.setActCurrentFrame(act, 0);
                            logos.addElement(ani);
                            // act goes in the high 16 bits and the current frame in the low 16,
                            // matching how draw unpacks them.
                            types.addElement(new Integer((act << 16) | frm));
                            break;
                        } else
                        {
                            // Group vectors are created lazily, so a table whose first element is
                            // an xani path adds no group.
                            if (sLogos == null && sTypes == null)
                            {
                                sLogos = new Vector(2, 2);
                                sTypes = new Vector(2, 2);
                            }
                            // Within a group, a Long is a fill colour (-2), a png is a bitmap (-1)
                            // and a nested {xani, act} table is an animation; other values add
                            // nothing.
                            if (obj1 instanceof Long)
                            {
                                sLogos.addElement(obj1);
                                sTypes.addElement(new Integer(-2));
                            } else if (obj1 instanceof String)
                            {
                                if (((String)obj1).endsWith("png"))
                                {
                                    BitmapRef image = ResourceManager.getBitmapRef((String)obj1);
                                    sLogos.addElement(image);
                                    sTypes.addElement(new Integer(-1));
                                }
                            } else if (obj1 instanceof LuaTable)
                            {
                                Object tmp = ((LuaTable)obj1).rawget(1);
                                if (tmp instanceof String && ((String)tmp).endsWith("xani"))
                                {
                                    Animation ani = Animation.load((String)tmp);
                                    int act = (int)BaseLib.rawTonumber(((LuaTable)obj1).rawget(2)).longValue();
                                    int frm = ani.setActCurrentFrame(act, 0);
                                    sLogos.addElement(ani);
                                    sTypes.addElement(new Integer((act << 16) | frm));
                                }
                            }
                        }
                    }
                    if (sLogos != null && sTypes != null)
                    {
                        logos.addElement(sLogos);
                        types.addElement(sTypes);
                    }
                }
            }
        } catch (Exception e)
        {
        }
    }

    public void keyEventHandler(int key, int evt)
    {
        if (bTitle)
        {
            // Before the last entry, only key 48 does anything, jumping straight to the last
            // entry. On the last entry, any key or pointer press ends the title and opens the game
            // menu.
            if (process < types.size() - 1)
            {
                if (key == 48)
                    process = types.size() - 1;
            } else
            {
                switch (evt)
                {
                    case GameKeyboard.KEY_PRESSED:
                    case GameKeyboard.POINTER_PRESSED:
                        close();
                        GameMainLogic.getInstance().loadGameMenu(0);
                        break;
                }
            }
        }
    }

    public void draw(ICanvas g)
    {
        super.draw(g);
        // The first draw stamps the start time that bitmap timing is measured from.
        if (process < 0)
        {
            stime = System.currentTimeMillis();
            process++;
        }
        if (process < types.size())
        {
            Object obj = types.elementAt(process);
            // A Vector marks a group whose members are all drawn, one over another, in this same
            // frame.
            if (!(obj instanceof Integer))
            {
                Vector sLogos = (Vector)logos.elementAt(process);
                Vector sTypes = (Vector)obj;
                for (int i = 0; i < sTypes.size(); i++)
                {
                    int type = ((Integer)sTypes.elementAt(i)).intValue();
                    if (type == -1)
                    {
                        BitmapRef image = (BitmapRef)sLogos.elementAt(i);
                        // Shift binds looser than minus, so this is (800 - width) / 2, centring
                        // the bitmap on an 800 x 480 screen. Bitmaps and fills count as finished
                        // at once.
                        g.drawImage(image.getBitmap(), 800 - image.getBitmap().getWidth() >> 1, 480
                                - image.getBitmap().getHeight() >> 1, 0);
                        finishTag |= (1 << i);
                    } else if (type >= 0)
                    {
                        Animation ani = (Animation)sLogos.elementAt(i);
                        int act = (type >> 16) & 0xffff;
                        int frame = type & 0xffff;
                        // Group animations advance before drawing, while single animations below
                        // draw first and advance afterwards.
                        frame = ani.nextFrame(act, frame);
                        ani.draw(g, 400, 240, act, frame, 0, false);
                        // Writing the packed value back keeps the animation's frame from one draw
                        // to the next.
                        sTypes.setElementAt(new Integer((act << 16) | frame), i);
                        if (ani.isActionEnd(act, frame))
                            finishTag |= (1 << i);
                    } else if (type == -2)
                    {
                        g.setColor((int)((Long)sLogos.elementAt(i)).longValue());
                        g.fillRect(0, 0, 800, 480);
                        finishTag |= (1 << i);
                    }
                }
                if (bTitle && process < stopFrame)
                {
                    if (cgEffect != null)
                        cgEffect.draw(g);
                }
                // The group ends only when every member bit is set, so three members need
                // finishTag & 7 == 7; the mask is then cleared for the next group.
                if (isFinished(sTypes.size()))
                {
                    process++;
                        finishTag = 0;
                    stime = System.currentTimeMillis();
                }
            } else
            {
                int type = ((Integer)obj).intValue();
                if (type == -1)
                {
                    BitmapRef image = (BitmapRef)logos.elementAt(process);
                    g.drawImage(image.getBitmap(), 800 - image.getBitmap().getWidth() >> 1, 480
                            - image.getBitmap().getHeight() >> 1, 0);
                    // A single bitmap stays for INTERVAL ms after the last stamp, then the next
                    // entry starts.
                    if (System.currentTimeMillis() - stime > INTERVAL)
                    {
                        stime = System.currentTimeMillis();
                        process++;
                    }
                } else if (type >= 0)
                {
                    Animation ani = (Animation)logos.elementAt(process);
                    int act = (type >> 16) & 0xffff;
                    int frame = type & 0xffff;
                    ani.draw(g, 400, 240, act, frame, 0, false);
                    frame = ani.nextFrame(act, frame);
                    types.setElementAt(new Integer((act << 16) | frame), process);
                    // Once the advanced frame reports the end of the action, the entry moves on
                    // and the time stamp is reset for the next one.
                    if (ani.isActionEnd(act, frame))
                    {
                        stime = System.currentTimeMillis();
                        process++;
                    }
                } else
                    process++;
            }
            // In title mode the index is held on the last entry so it stays on screen. The
            // key-press tip is hidden on ticks where the tick count modulo 5 is 1, which makes it
            // blink.
            if (bTitle)
            {
                if (process >= types.size())
                    process = types.size() - 1;
                if (process == types.size() - 1)
                {
                    if (GameMainLogic.getCurrentTicks() % 5 != 1)
                        drawKeypressTip(g);
                    if (winEffect != null)
                        winEffect.draw(g);
                }
            } else if (process == types.size())
            {
                // After the last start-up entry, the loading window is created just once; the
                // gameLoad check stops it being added again on later draws.
                if (gameLoad == null)
                {
                    if ("CT".equals("G+") || "CT".equals("CT"))
                    {
                        // This adds the loader as a child, enters title mode and starts title.mid
                        // at volume level 20. process now equals types.size(), so the logo block
                        // is skipped until the loader closes.
                        gameLoad = new GameLoad(0, 0);
                        add(gameLoad);
                        bTitle = true;
                        GameMusic sound = GameMainLogic.getInstance().getMusic();
                        if (sound != null)
                        {
                            sound.loadSound("title.mid");
                            sound.setVolumeLevel(20);
                            sound.play();
                        }
                    }
                    else if ("CT".equals("CM"))
                    {
                        gameLoad = new GameLoad(0, 0);
                        add(gameLoad);
                        bTitle = true;
                    }
                    else
                    {
                        gameLoad = new GameLoad(0, 0);
                        add(gameLoad);
                        bTitle = true;
                        gameSound = new GameSound(0);
                        gameSound.init();
                        add(gameSound);
                    }
                }
            }
        }
    }

    /**
     * True when bits 0 to size - 1 of finishTag are all set; size 0 gives true.
     */
    private boolean isFinished(int size)
    {
        boolean finished = true;
        for (int i = 0; i < size; i++)
            if ((finishTag & (1 << i)) == 0)
            {
                finished = false;
                break;
            }
        return finished;
    }

    /**
     * Draws nothing for a null or empty tip.
     */
    private void drawKeypressTip(ICanvas g)
    {
        if (keypressTip != null && !keypressTip.equals(""))
            GameText.drawString(g, keypressTip, x, y, color, align);
    }

    /**
     * Replaces the start-up entries with the title entries; the caller in event resets process to
     * 0.
     */
    private void loadTitle()
    {
        clearVector();
        addLogo(ltTitles);
    }

    /**
     * Releases each entry by kind: bitmaps go back to ResourceManager, animations are disposed,
     * and colour values need nothing. Both vectors are then emptied together so their indices stay
     * aligned.
     */
    private void clearVector()
    {
        Object obj;
        for (int i = 0; i < types.size(); i++)
        {
            obj = types.elementAt(i);
            if (!(obj instanceof Integer))
            {
                Vector sLogos = (Vector)logos.elementAt(i);
                Vector sTypes = (Vector)obj;
                for (int j = 0; j < sTypes.size(); j++)
                {
                    obj = sTypes.elementAt(j);
                    int type = ((Integer)obj).intValue();
                    if (type == -1)
                    {
                        ResourceManager.remove(sLogos.elementAt(j));
                    } else if (type != -2)
                        ((Animation)sLogos.elementAt(j)).dispose();
                }
                sLogos.removeAllElements();
                sTypes.removeAllElements();
            } else
            {
                int type = ((Integer)obj).intValue();
                if (type == -1)
                {
                    ResourceManager.remove(logos.elementAt(i));
                } else if (type != -2)
                    ((Animation)logos.elementAt(i)).dispose();
            }
        }
        types.removeAllElements();
        logos.removeAllElements();
    }

    /**
     * Releases all entries and drops the vectors and the title table before removing child
     * windows.
     */
    public void destroy()
    {
        clearVector();
        types = null;
        logos = null;
        ltTitles = null;
        removeAll();
    }

    /**
     * Reacts only to child windows closing. When the sound window closes, loading starts. When the
     * loading window closes, the game menu opens if no titles were given; otherwise the titles are
     * loaded and shown from entry 0 in title mode.
     */
    public void event(int evt, Object win, Object value)
    {
        super.event(evt, win, value);
        if (evt != EVT_WIN)
            return;
        if (((Integer)value).intValue() == WIN_CLOSE)
        {
            if (win == gameSound)
            {
                gameLoad = new GameLoad(0, 0);
                add(gameLoad);
                bTitle = true;
            } else if (win == gameLoad)
            {
                if (ltTitles == null)
                {
                    close();
                    GameMainLogic.getInstance().loadGameMenu(0);
                } else
                {
                    loadTitle();
                    process = 0;
                }
            }
        }
    }
}
