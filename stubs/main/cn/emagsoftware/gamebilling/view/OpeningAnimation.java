/*
 * STAND-IN for the opening animation view of China Mobile's game billing SDK: a plain view that
 * shows a short opening (one second) and then hands back to its activity through the callback,
 * once.
 */
package cn.emagsoftware.gamebilling.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cn.emagsoftware.gamebilling.api.GameInterface;

public class OpeningAnimation extends View
{
    private static final int DURATION = 1000;

    private final boolean musicOn;
    private GameInterface.AnimationCompleteCallback callback;
    private final Paint paint = new Paint();

    private final Runnable done = new Runnable() {
        public void run()
        {
            GameInterface.AnimationCompleteCallback cb = callback;
            callback = null;
            if (cb != null)
            {
                cb.onAnimationCompleted(musicOn);
            }
        }
    };

    /**
     * @param musicOn whether the game's music starts on, handed back to the callback
     */
    public OpeningAnimation(Context context, boolean musicOn, GameInterface.AnimationCompleteCallback callback)
    {
        super(context);
        this.musicOn = musicOn;
        this.callback = callback;
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        postDelayed(done, DURATION);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(0xFF202040);
        canvas.drawText("开场动画", getWidth() / 2, getHeight() / 2, paint);
    }

    /** Drops the pending hand-back, so the callback never runs after this. */
    public void destroySplash()
    {
        removeCallbacks(done);
        callback = null;
    }
}
