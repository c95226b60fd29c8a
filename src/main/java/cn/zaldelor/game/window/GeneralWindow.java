/*
 * A window that draws one item, chosen by type, at (x, y). Type 0 fills a w by h box with a Long
 * colour. Type 1 draws a bitmap and type 2 an image-module frame id, both clipped to that box.
 * Type 3 plays an animation looping action id, and type 4 draws a text string with colour 0. The
 * constructor loads the resource from a path for types 1 to 3, and destroy disposes of it.
 */
package cn.zaldelor.game.window;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GeneralWindow extends AbstractWindow implements IWindow
{
    private int x, y, w, h, type, id, frame, align = 20;
    private Object win;

    public GeneralWindow(int x, int y, int width, int height, int type, Object win, int id, int align)
    {
        this.type = type;
        this.x = x;
        this.y = y;
        w = width;
        h = height;
        this.id = id;
        this.align = align;
        if (type == 0)
            this.win = win;
        else if (type == 1)
            this.win = ResourceManager.getBitmapRef((String)win);
        else if (type == 2)
            this.win = ImageModule.load((String)win);
        else if (type == 3)
        {
            this.win = Animation.load((String)win);
            // For animations, id is the action, and frame keeps its current frame between draws.
            frame = ((Animation)this.win).setActCurrentFrame(id, 0);
        }
        else if (type == 4)
            this.win = (String)win;
    }

    public void draw(ICanvas g)
    {
        if (type == 0)
        {
            g.setColor((int)((Long)win).longValue());
            g.fillRect(x, y, w, h);
        } else if (type == 1)
        {
            g.setClip(x, y, w, h);
            g.drawImage(((BitmapRef)win).getBitmap(), x, y, align);
            g.restore();
        } else if (type == 2)
        {
            g.setClip(x, y, w, h);
            ((ImageModule)win).draw(g, x, y, id, align);
            g.restore();
        } else if (type == 3)
        {
            Animation ani = (Animation)win;
            frame = ani.nextFrame(id, frame);
            ani.draw(g, x, y, id, frame, 0, false);
        }
        else if (type == 4)
        {
            GameText.drawString(g, (String)win, x, y, 0L, align);
        }
    }

    public void destroy()
    {
        // Only loaded resources are disposed; colour and text values need no release.
        if (type == 1)
            ((BitmapRef)win).dispose();
        else if (type == 2)
            ((ImageModule)win).dispose();
        else if (type == 3)
            ((Animation)win).dispose();
        removeAll();
    }
}
