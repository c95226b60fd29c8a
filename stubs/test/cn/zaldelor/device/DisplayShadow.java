/*
 * STAND-IN for the phone's display (test code only): a Robolectric shadow of SurfaceView, whose
 * own gives no canvas. Its holder hands out a Canvas over an 800x480 bitmap, counts the frames
 * posted and keeps the last one for screenshots. As on a device, the surface is created (and
 * sized 800x480) when the view is attached, and destroyed and created again when the activity
 * showing it stops and comes back (Phone does that).
 */
package cn.zaldelor.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SurfaceView.class)
public class DisplayShadow extends ShadowSurfaceView
{
    public static final int WIDTH = 800;
    public static final int HEIGHT = 480;

    private static volatile DisplayShadow current;

    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    /** The display last attached, or null. */
    public static DisplayShadow current()
    {
        return current;
    }

    @Resetter
    public static void reset()
    {
        current = null;
    }

    @Implementation
    protected SurfaceHolder getHolder()
    {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow()
    {
        current = this;
        surfaceCreated();
    }

    public SurfaceView view()
    {
        return view;
    }

    /** The holder the view's users draw through; its monitor is the game's lock. */
    public SurfaceHolder holder()
    {
        return holder;
    }

    public boolean isValid()
    {
        return holder.valid;
    }

    public void surfaceCreated()
    {
        if (!holder.valid)
        {
            holder.valid = true;
            for (SurfaceHolder.Callback cb : holder.callbacks)
            {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
            }
        }
    }

    public void surfaceDestroyed()
    {
        if (holder.valid)
        {
            holder.valid = false;
            for (SurfaceHolder.Callback cb : holder.callbacks)
            {
                cb.surfaceDestroyed(holder);
            }
        }
    }

    /** Frames posted so far. */
    public int frames()
    {
        synchronized (holder.frameLock)
        {
            return holder.frames;
        }
    }

    /** Waits up to ms for the next frame; returns the frame count. */
    public int awaitFrame(long ms) throws InterruptedException
    {
        synchronized (holder.frameLock)
        {
            holder.frameLock.wait(ms);
            return holder.frames;
        }
    }

    /** A copy of the last frame posted. */
    public Bitmap lastFrame()
    {
        synchronized (holder.frameLock)
        {
            return holder.last.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    static class Holder implements SurfaceHolder
    {
        final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
        final Object frameLock = new Object();
        final Bitmap surface = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        final Bitmap last = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        volatile boolean valid;
        int frames;

        public void addCallback(Callback callback)
        {
            callbacks.add(callback);
        }

        public void removeCallback(Callback callback)
        {
            callbacks.remove(callback);
        }

        public boolean isCreating()
        {
            return false;
        }

        public void setType(int type)
        {
        }

        public void setFixedSize(int width, int height)
        {
        }

        public void setSizeFromLayout()
        {
        }

        public void setFormat(int format)
        {
        }

        public void setKeepScreenOn(boolean screenOn)
        {
        }

        public Canvas lockCanvas()
        {
            return lockCanvas(null);
        }

        /** Null while there is no surface, as on a device. */
        public Canvas lockCanvas(Rect dirty)
        {
            return valid ? new Canvas(surface) : null;
        }

        public void unlockCanvasAndPost(Canvas canvas)
        {
            synchronized (frameLock)
            {
                last.eraseColor(0);
                new Canvas(last).drawBitmap(surface, 0, 0, null);
                frames++;
                frameLock.notifyAll();
            }
        }

        public Rect getSurfaceFrame()
        {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        public Surface getSurface()
        {
            return null;
        }
    }
}
