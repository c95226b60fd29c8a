/*
 * Shows a framed message box on an 800-pixel-wide screen. The box is either a timed or blinking
 * notice, or a prompt with ok and cancel buttons. Each draw call counts ticks down and closes the
 * window when the count reaches zero. For non-flashing boxes the frame slides open from the centre
 * by 40 pixels per draw until its left edge reaches x, and only then is the text shown. A press
 * dismisses a plain notice; on a prompt, a press reports handler and key to the parent through
 * EVT_RETURN_VALUE and then closes.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.GameCanvas;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.game.game.GameNPC;
import cn.zaldelor.game.knightaspiration.GameKeyboard;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameTip extends AbstractWindow implements IWindow
{
    static private int CORNOR = 8;
    static private int LINE_LENGTH = 8;
    static private int LINE_WIDTH = 4;

    private Animation ani;
    private int cornor_frame;
    private int line_frame;
    private int[] cornor_act = { 23, 24, 25, 26 };
    private int[] line_act = { 27, 28, 29, 30 };
    private int x, y, height, color, drawX;
    private String[] tips;
    private int handler;
    private GameNPC npc;
    private String ok = null;
    private String cancel = null;
    private int flash;
    private int ticks;
    private ImageModule im;

    /**
     * Notice variant: it lives for 30 draws, and a non-zero flash skips the frame and makes the
     * text blink. Lines wrap to 800 - 2x - 16 pixels, so x = 100 gives 584.
     */
    public GameTip(int x, int y, String tip, int flash, int color)
    {
        this.x = x;
        this.y = y;
        this.color = color;
        tips = GameText.getStrings(tip, 800 - x * 2 - (LINE_WIDTH << 2));
        this.flash = flash;
        ticks = 30;
        init();
    }

    /**
     * Prompt variant: ticks starts at 0, so the first draw takes it to -1 and the countdown never
     * hits zero, and the box stays until a button is pressed. flash stays 0, so the frame is
     * always drawn, and the image module supplies the button graphics.
     */
    public GameTip(int x, int y, String tip, String ok, String cancel, int color)
    {
        this.x = x;
        this.y = y;
        this.ok = ok;
        this.cancel = cancel;
        this.color = color;
        tips = GameText.getStrings(tip, 800 - x * 2 - (LINE_WIDTH << 2));
        ticks = 0;
        im = ImageModule.load("I_System.xmod");
        init();
    }

    public void setTip(String tip, long timeMillis)
    {
        tips = GameText.getStrings(tip, 800 - x * 2 - (LINE_WIDTH << 2));
        // One tick per 100 ms of the given time, so 3000 ms gives 30 draws before closing.
        ticks = (int)(timeMillis / 100);
    }

    private void init()
    {
        ani = Animation.load("I_System.xani");
        cornor_frame = ani.setActCurrentFrame(cornor_act[0], 0);
        line_frame = ani.setActCurrentFrame(line_act[0], 0);
        // The frame edge starts at 408, just right of the 400 centre, so the first drawBack call
        // (408 - 40 = 368) opens it to a 64-pixel strip.
        drawX = 408;
    }

    public void setHandler(int handler)
    {
        this.handler = handler;
    }

    public void setNpc(GameNPC npc)
    {
        this.npc = npc;
    }

    public void keyEventHandler(int key, int evt)
    {
        // Only presses reach the logic below; releases and drags are ignored, so a
        // press-and-release pair acts once.
        if (evt == GameKeyboard.KEY_RELEASED || evt == GameKeyboard.POINTER_RELEASED || evt == GameKeyboard.POINTER_DRAGGED)
        {
            return;
        }
        GameMainLogic gl = GameMainLogic.getInstance();
        // A notice with no buttons closes on any press.
        if ((ok == null) && (cancel == null))
            close();
        else
        {
            if (evt == GameKeyboard.POINTER_PRESSED)
            {
                // touch position: x in the high 16 bits, y in the low 16 bits
                int px = (key >> 16) & 0xffff;
                int py = key & 0xffff;
                // Hit areas lie in the bottom 80 pixels of the box, the range (y + height - 80, y
                // + height]. height is set in drawBack, which runs on every draw of a prompt
                // because its flash is 0.
                if (py > y + height - 80 && py <= y + height)
                {
                    // The left button spans [drawX, drawX + 80) and the right one mirrors it at
                    // (720 - drawX, 800 - drawX]. A hit plays sound 0 and becomes the matching
                    // soft key.
                    if (px < drawX + 80 && px >= drawX)
                    {
                        gl.getMusic().play(0);
                        key = GameKeyboard.KEY_SOFT_LEFT;
                    }
                    else if (px > 800 - drawX - 80 && px <= 800 - drawX)
                    {
                        gl.getMusic().play(0);
                        key = GameKeyboard.KEY_SOFT_RIGHT;
                    }
                }
            }
            switch (key)
            {
                case GameKeyboard.KEY_SOFT_LEFT:
                    if (ok != null)
                    {
                        // Handler goes in the high 16 bits and the key in the low 16, so the
                        // parent can tell which prompt answered and how; handler 3 gives 3 << 16 |
                        // key.
                        int result = handler << 16 | (key & 0xffff);
                        event(Constant.EVT_RETURN_VALUE, this, new Integer(result));
                        close();
                    }
                    break;
                case GameKeyboard.KEY_SOFT_RIGHT:
                    if (cancel != null)
                    {
                        int result = handler << 16 | (key & 0xffff);
                        event(Constant.EVT_RETURN_VALUE, this, new Integer(result));
                        close();
                    }
                    break;
            }
        }
    }

    public void draw(ICanvas g)
    {
        // Per-draw countdown; a value already below zero, as for a prompt, only keeps falling.
        ticks--;
        if (ticks == 0)
            close();
        else
        {
            super.draw(g);
            if (flash == 0)
                drawBack(g);
            // Plain boxes show text only once the frame has fully opened. Flashing ones hide it on
            // each tick where the global tick count modulo flash is 1, so flash 2 blinks every
            // other tick.
            if (flash == 0 && drawX == x || flash != 0 && (GameMainLogic.getCurrentTicks() % flash) != 1)
                drawContent(g);
        }
    }

    private void drawBack(ICanvas g)
    {
        // The edge steps 40 pixels outward per draw and clamps to x: with x = 40 it runs 368, 328,
        // ..., 48 and then snaps to 40.
        if (drawX - 40 < x)
            drawX = x;
        else
            drawX -= 40;
        // Height is one text row beyond the lines, plus 90 pixels for the button row when there
        // are buttons.
        height = (tips.length + 1) * GameText.TXT_H;
        if (ok != null || cancel != null)
            height += 90;
        // Translucent fill inset 4 pixels inside the frame on every side.
        g.fillTransparentRect(drawX + 4, y + 4, 800 - drawX * 2 - 8, height - 8, 0x10253E, 70);

        int i, count, w, h;
        // The tile count is w / 8 rounded up so the tiles reach the far corner; with drawX = 40, w
        // = 704 and 88 tiles are drawn along the top and along the bottom.
        w = 800 - (drawX << 1) - (CORNOR << 1);
        if (w % LINE_LENGTH == 0)
            count = w / LINE_LENGTH;
        else
            count = w / LINE_LENGTH + 1;
        for (i = 0; i < count; i++)
        {
            ani.draw(g, CORNOR + drawX + i * LINE_LENGTH, y, line_act[0], line_frame, 0, false);
            ani.draw(g, CORNOR + drawX + i * LINE_LENGTH, y + height, line_act[1], line_frame, 0, false);
        }

        // Same rounding for the left and right edges over the height between the corners.
        h = height - (CORNOR << 1);
        if (h % LINE_LENGTH == 0)
            count = h / LINE_LENGTH;
        else
            count = h / LINE_LENGTH + 1;
        for (i = 0; i < count; i++)
        {
            ani.draw(g, drawX, y + CORNOR + i * LINE_LENGTH, line_act[2], line_frame, 0, false);
            ani.draw(g, 800 - drawX, y + CORNOR + i * LINE_LENGTH, line_act[3], line_frame, 0, false);
        }
        // Corners are drawn last so they sit over the ends of the edge tiles.
        ani.draw(g, drawX, y, cornor_act[0], cornor_frame, 0, false);
        ani.draw(g, 800 - drawX, y, cornor_act[1], cornor_frame, 0, false);
        ani.draw(g, drawX, y + height, cornor_act[2], cornor_frame, 0, false);
        ani.draw(g, 800 - drawX, y + height, cornor_act[3], cornor_frame, 0, false);
    }

    private void drawContent(ICanvas g)
    {
        long tmpColor = color;
        
        // A single line is centred on x = 400. Several lines are left-aligned 8 pixels inside x,
        // and the colour returned by each drawString call is passed into the next call.
        if (tips.length == 1)
            GameText.drawString(g, tips[0], 400, y + (GameText.TXT_H >> 1), tmpColor, GameCanvas.HCENTER);
        else
        {
            for (int i = 0; i < tips.length; i++)
                tmpColor = GameText.drawString(g, tips[i], x + (LINE_WIDTH << 1), y + i * GameText.TXT_H
                        + (GameText.TXT_H >> 1), tmpColor, 0);
        }
        // Button images sit 90 pixels above the bottom edge, at x + 10 on the left and mirrored on
        // the right.
        if (ok != null)
            im.draw(g, x + 10, y + height - LINE_WIDTH - 90, 34, 0);
        if (cancel != null)
            im.draw(g, 800 - x - 90, y + height - LINE_WIDTH - 90, 35, 0);
    }

    public void destroy()
    {
        removeAll();
    }
}
