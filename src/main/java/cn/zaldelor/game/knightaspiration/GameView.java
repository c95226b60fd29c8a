/*
 * A SurfaceView that hosts the game. It sets up resources, input and the main logic singleton, and
 * runs a drawing thread from the surface's creation to its destruction. It also holds a camera
 * that scrolls the current map. Key and touch input become keyboard events that reach the logic
 * under the surface holder's monitor, the same lock the drawing thread holds while it ticks and
 * draws, so input calls into the logic and frames do not overlap. Each frame is drawn into a
 * bitmap of DeviceInfo.WIDTH by DeviceInfo.HEIGHT and scaled onto the surface, and touch
 * coordinates are scaled back into that space. The view can also start an SMS payment activity
 * from a Lua table.
 */
package cn.zaldelor.game.knightaspiration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.zaldelor.engine.GameCanvas;
import cn.zaldelor.engine.Map;
import cn.zaldelor.game.engine.DeviceInfo;
import cn.zaldelor.game.game.GameCharacter;
import cn.zaldelor.game.util.Constant;
import cn.zaldelor.game.window.GameText;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.sms.SendSMSCTActivity;

/**
 * Game view
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    
    // refresh interval
    public static final int FRAME_INTERVAL = 100;
    
    /**
     * Game logic singleton; the constructor hands it this view before calling its init.
     */
    private GameMainLogic gl;
    public  GameKeyboard keyboard;
    /**
     * Drawing thread; stays null when the view is built in edit mode, and surfaceCreated replaces
     * it once it has ended.
     */
    private GameThread thread;
    private  GameActivity gameActivity;
    
    // flag that locks the key input
    private boolean lockKeyInput;
    
    /**
     * Camera
     */
    // Camera coordinates
    private int camx = 0;
    private int camy = 0;
    
    // flag control that whether go out of the screen (map).
    private boolean enableOutScreen = false;
    
    // The map will be used
    private Map map;
    /**
     * While set, initCamera ignores new positions; lockCx and lockCy keep the position taken by
     * lockCamera, which isStableCamera compares against.
     */
    private boolean isLock;
    private int lockCx;
    private int lockCy;
    
    private boolean notifyLuaEvent;
    
    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The surface lifecycle callbacks below start and stop the drawing thread.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        // Each setType call that throws falls through to the next, simpler type, ending at the
        // normal type.
        try {
            // must call the setType method
            holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        } catch (Exception e) {
            try {
                holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
            } catch (Exception ex) {
                // FALL BACK
                holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            }   
        }
        
        // Initialize resource
        ResourceManager resManager =  ResourceManager.getInstance();
        resManager.init(context);
        
        // Initialize keyboard
        this.keyboard = new GameKeyboard();
        
        // Initialize game logic
        this.gl = GameMainLogic.getInstance();
        this.gl.setGameView(this);
        this.gl.init();
         
        // Initialize thread
        if (!isInEditMode()) {
            // In edit mode no thread and no frame buffer are made. The handler passed here does
            // nothing with its messages.
            thread = new GameThread(holder, context, new Handler() {
                @Override
                public void handleMessage(Message m) {
                    
                }
            });            
        }
        
        // make sure we get key events
        setFocusable(true);
    }
    
    /**
     * Pause the game by window lost focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // On losing focus the pause is skipped when there is no drawing thread; on regaining it
        // the form window is cleared and music resumes.
        if (!hasWindowFocus) {
           if (thread != null) {
               // Under the lock the drawing thread holds, as for key and touch input.
               synchronized (thread.mSurfaceHolder) {
                   gl.gamePaused();
               }
           } 
        } else {
            gl.setFormWindow(null);
            gl.getMusic().resume();
        }
    }
    
    // ---------------------------------------------------------------------------
    //
    // Implement the SurfaceHolder.Callback
    //      @see android.view.SurfaceHolder.Callback#surfaceCreated
    //      @see android.view.SurfaceHolder.Callback#surfaceDestroyed
    //      @see android.view.SurfaceHolder.Callback#surfaceChanged
    //
    // ---------------------------------------------------------------------------
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The new size sets the rectangle the buffer is scaled into and the divisor used when
        // mapping touches.
        thread.setSurfaceSize(width, height);
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        // A Java thread can only be started once, so a recreated surface gets a new thread in
        // place of the one that ended with the last surface.
        if (thread.getState() == Thread.State.TERMINATED) {
            // The replacement thread gets a null handler.
            thread = new GameThread(holder, getContext(), null);
        }
        // A thread still running from before is left alone; only a new or replaced thread is
        // started.
        if (!thread.isAlive()) {
            thread.start();            
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The drawing thread ends with the surface; it must not draw on once this returns.
        thread.interrupt();
        try {
            // Waiting for the thread to end means no frame is in progress once the surface is
            // gone; if this thread is itself interrupted, the wait stops early and its interrupt
            // flag is set again.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    // ---------------------------------------------------------------------------
    //
    // Touch callback
    //      
    // ---------------------------------------------------------------------------
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true without acting on the event; touches reach the game through
        // onTouchEventHandler.
        return true;
    } 
    
    // ---------------------------------------------------------------------------
    //
    // KEY Handler/PAD pointer event handler
    //      
    //      onKeyDownHandler
    //      onKeyUpHandler
    //      onTouchEventHandler
    //
    // ---------------------------------------------------------------------------
    
    public void onKeyDownHandler(int keyCode, KeyEvent msg) {
        // While game code locks the input, keys and touches do not reach the game.
        if (lockKeyInput)
            return;
        // The key is recorded first. Then the next queued event and the last event go to the logic
        // under the same lock doDraw holds, so input is handled between frames.
        keyboard.keyEvent(GameKeyboard.KEY_PRESSED, keyCode);
        synchronized (thread.mSurfaceHolder) {
            gl.keyHandler(keyboard.next(), keyboard.getLastEvent());
        }  
    }
    
    public void onKeyUpHandler(int keyCode, KeyEvent msg) {    
        if (lockKeyInput)
            return;
        keyboard.keyEvent(GameKeyboard.KEY_RELEASED, keyCode);
        synchronized (thread.mSurfaceHolder) {
            gl.keyHandler(keyboard.next(), keyboard.getLastEvent());
        }  
    }
 
    public void onTouchEventHandler(MotionEvent e) {
        if (lockKeyInput)
            return;
        // Scales surface pixels to the buffer's logical size, casting the float to int before the
        // multiply. For example, with a 960-pixel-wide surface and WIDTH 480, a touch at x 600.7
        // gives 600 * 480 / 960 = 300.
        int ex = (int) e.getX() * DeviceInfo.WIDTH / thread.mCanvasWidth;
        int ey = (int) e.getY() * DeviceInfo.HEIGHT / thread.mCanvasHeight;
        // x in the high 16 bits, y in the low 16 bits
        int keyCode = ex << 16 & ~0xFFFF | 0xFFFF & ey;
        
        // Packing example: ex 300 (0x12C) and ey 200 (0xC8) give 0x012C00C8, and bits beyond 16
        // are lost. Actions other than down, up and move leave the keyboard untouched, yet the
        // logic is still called below.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN :
                keyboard.keyEvent(GameKeyboard.POINTER_PRESSED, keyCode);
                break;
            case MotionEvent.ACTION_UP :
                keyboard.keyEvent(GameKeyboard.POINTER_RELEASED, keyCode);
                break;
            case MotionEvent.ACTION_MOVE :
                keyboard.keyEvent(GameKeyboard.POINTER_DRAGGED, keyCode);
                break;
            }
        synchronized (thread.mSurfaceHolder) {
            gl.keyHandler(keyboard.next(), keyboard.getLastEvent());
        }
    }
    
    // ---------------------------------------------------------------------------
    //
    // Getters/Setter
    //      
    //      getGameActivity/setGameActivity
    //      isEnableOutScreen/enableOutScreen
    //      setMap/getMap
    //      setFocus/getFocus
    //      
    // ---------------------------------------------------------------------------

    public GameActivity getGameActivity() {
        return gameActivity;
    }

    public void setGameActivity(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }
    
    public boolean isEnableOutScreen() {
        return enableOutScreen;
    }

    public GameCharacter getFocus() {
        return focus;
    }

    /**camera*/
    public void enableOutScreen(boolean enableOutScreen) {
        this.enableOutScreen = enableOutScreen;
    }
    
    private GameCharacter focus;

    public final void setMap(Map map){
        // A null map is stored without the alignment step.
        this.map = map;
        if(map != null){
            // FRACTION_BITS is 0, so the shift leaves the value unchanged.
            map.initXY(camx >> Constant.FRACTION_BITS, camy >> Constant.FRACTION_BITS);
        }
    }

    public final void setFocus(GameCharacter f) {

    }

    /**
     * Resets the camera position, camera lock, focus, out-of-screen flag and map; lockCx, lockCy
     * and the key-input lock keep their values.
     */
    public void init() {
        camx = 0;
        camy = 0;

        isLock = false;

        focus = null;

        enableOutScreen = false;

        this.map = null;
    }

    /**
     * Does nothing while the camera is locked. Otherwise it moves the camera, clamps it unless
     * out-of-screen moves are allowed, and repositions the map. A map must already be set, as it
     * is used without a null check.
     */
    public final void initCamera(int x, int y) {
        if (!isLock) {
            camx = x;
            camy = y;

            if (!enableOutScreen) {
                this.validityCheckCamera();
            }
            map.initXY(camx >> Constant.FRACTION_BITS, camy >> Constant.FRACTION_BITS);
        }
    }

    /**
     * True once the camera sits at the position lockCamera recorded, after that target is clamped
     * the way validityCheckCamera clamps the camera. For example, map width 800 and WIDTH 480 cap
     * x at 320, so a locked x of 400 counts as reached at 320.
     */
    public final boolean isStableCamera() {
        int lockx = (lockCx >> Constant.FRACTION_BITS);
        int locky = (lockCy >> Constant.FRACTION_BITS);

        if (!enableOutScreen) {
            lockx = Math.max(Math.min(lockx, map.getWidth() - DeviceInfo.WIDTH), 0);

            locky = Math.max(Math.min(locky, map.getHeight() - DeviceInfo.HEIGHT), 0);
        }

        return (camx >> Constant.FRACTION_BITS == lockx && camy >> Constant.FRACTION_BITS == locky);
    }

    /**
     * Records the current position and stops initCamera from moving the camera until unlockCamera;
     * shake still moves it.
     */
    public final void lockCamera() {
        lockCx = camx;
        lockCy = camy;
        isLock = true;
    }

    public final void unlockCamera() {
        isLock = false;
    }

    public final boolean isCameraLocked() {
        return isLock;
    }

    public final void updateCamera(){

    } 

    // keep the camera inside the map
    private void validityCheckCamera() {
        int tmpx = (camx >> Constant.FRACTION_BITS);
        int tmpy = (camy >> Constant.FRACTION_BITS);

        // Clamps to the range 0 to map size minus screen size. For an 800-wide map and WIDTH 480,
        // x 500 becomes 320 and x -20 becomes 0. A map narrower than the screen gives a negative
        // upper bound, so x becomes 0.
        tmpx = Math.max(Math.min(tmpx, map.getWidth() - DeviceInfo.WIDTH), 0);
        tmpy = Math.max(Math.min(tmpy, map.getHeight() - DeviceInfo.HEIGHT), 0);

        camx = (tmpx << Constant.FRACTION_BITS);
        camy = (tmpy << Constant.FRACTION_BITS);
    }

    public int getCameraX() {
        return this.camx;
    }

    public int getCameraY() {
        return this.camy;
    }
    
    // ---------------------------------------------------------------------------
    //
    // Lock/unlock key input
    //      
    //      lockKeyInput
    //      unLockKeyInput
    //      
    // ---------------------------------------------------------------------------

    public void lockKeyInput() {
        // While this is set, the input handlers return at once, dropping keys and touches rather
        // than queuing them.
        this.lockKeyInput = true;
    }
    
    public void unLockKeyInput() {
        this.lockKeyInput = false;
    }
    
    // ---------------------------------------------------------------------------
    //
    // Others
    //      shake
    //      
    // ---------------------------------------------------------------------------

    public void shake(int x, int y){
        // Moves the camera to an absolute position and scrolls the map by the difference, with no
        // clamping and regardless of the camera lock. For example, camera x 100 and a new x of 104
        // scroll the map by 4, and a later call back to 100 scrolls it by -4.
        int dltX = x - camx;
        int dltY = y - camy;
        camx = x;
        camy = y;
        if(map != null){
            map.scroll(dltX, dltY);
        }
    }

    public Map getMap() {
        return this.map;
    }
    
    public GameKeyboard getKeyboard() {
        return keyboard;
    }
    
    // ---------------------------------------------------------------------------
    //
    // Start the SMS payment activity
    //      
    // ---------------------------------------------------------------------------

    public void pay(LuaTable lt, int index) {
        // isRepeat must hold a Boolean; a missing entry fails on unboxing.
        boolean isRepeat = (Boolean)lt.rawget("isRepeat");
        String feeName  = BaseLib.rawTostring(lt.rawget("feeName"));
        String feeCode = BaseLib.rawTostring(lt.rawget("feeCode"));
        String tip = BaseLib.rawTostring(lt.rawget("tip"));
        String okInfo = BaseLib.rawTostring(lt.rawget("okInfo"));
        Intent intent = new Intent();
        intent.setClass(this.getContext(), SendSMSCTActivity.class);
        // create bundle instance
        Bundle bundle = new Bundle();
        // The index and the four strings are the extras the SMS activity receives.
        bundle.putInt("index", index);
        if (isRepeat) {
            // make the fee name unique with a timestamp
            feeName = feeName + System.currentTimeMillis();    
        } 
        // For example, a repeatable fee named gold is sent as gold followed by the current
        // millisecond count.
        bundle.putString("feeName", feeName);
        bundle.putString("feeCode", feeCode);
        bundle.putString("tip", tip);
        bundle.putString("okInfo", okInfo);
        // pass the bundle data to the intent
        intent.putExtras(bundle);
        // Started from the view's context; no result is read back here.
        this.getContext().startActivity(intent);
    }
    
    // ---------------------------------------------------------------------------
    //
    // GameThread class
    //      Using thread to do the drawing 
    //      
    // ---------------------------------------------------------------------------

    class GameThread extends Thread {
        /**
         * canvas
         */
        private final SurfaceHolder mSurfaceHolder;
        /**
         * Draws into imgBuffer, so game drawing works in the fixed logical size whatever the
         * screen size.
         */
        private GameCanvas gameCanvas;
        
        /** Off-screen buffer the game is drawn into. */
        private Bitmap imgBuffer;
        private Paint mPaint;
        /**
         * These start at 1, not 0, so touch scaling cannot divide by zero before surfaceChanged
         * supplies the real size.
         */
        private int mCanvasHeight = 1;
        private int mCanvasWidth = 1;
        /**
         * Target rectangle for scaling. It stays null until setSurfaceSize, and doDraw blits
         * nothing while it is null.
         */
        private Rect mRect;
        
        public GameThread(SurfaceHolder surfaceHolder,
                Context context,
                Handler handler) {
            // get handles to some important objects
            mSurfaceHolder = surfaceHolder;
            
            //do the buffer
            imgBuffer = Bitmap.createBitmap(DeviceInfo.WIDTH, DeviceInfo.HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // The buffer size is read from DeviceInfo when the thread is built, and each new
            // thread allocates its own bitmap.
            gameCanvas = new GameCanvas(new Canvas(imgBuffer), imgBuffer.getWidth(), imgBuffer.getHeight());
            gameCanvas.setFont(GameText.SMALL_FONT);
            mPaint = new Paint();
            // Filtering smooths the buffer when it is scaled to the surface.
            mPaint.setFilterBitmap(true);
         }
        
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically
            synchronized (mSurfaceHolder) {
                mCanvasWidth = width;
                mCanvasHeight = height;
                mRect = new Rect(0, 0, mCanvasWidth, mCanvasHeight);
            }            
        }
        
        public void pause() {
            synchronized (mSurfaceHolder) {
                
            }
        }

        /**
         * Draws one frame and scales the buffer to the screen.
         */
        private void doDraw(Canvas canvas) {
            if (canvas == null)
                return;
            // Each frame clears the buffer to colour 0, advances the logic one tick, draws it, and
            // then scales the result onto the surface.
            updateCamera();
            gameCanvas.setColor(0x00);
            gameCanvas.fillRect(0,0,DeviceInfo.WIDTH,DeviceInfo.HEIGHT);
            gl.tick();
            gl.draw(gameCanvas);

            if (imgBuffer != null && mRect != null) {
                if (mPaint != null)
                    canvas.drawBitmap(imgBuffer, null, mRect, mPaint);
            }
        }

        @Override
        public void run() {
            Canvas c;
            // The loop ends when the thread is interrupted. Any other exception is printed and the
            // next frame is tried.
            while (!isInterrupted()) {
                try {
                    c = null;
                    long frameTick = System.currentTimeMillis();
                    try {
                        // The canvas is taken before the holder's monitor. unlockCanvasAndPost
                        // runs in finally, so a frame that throws still releases it.
                        c = mSurfaceHolder.lockCanvas(null);
                        synchronized (mSurfaceHolder) {
                            doDraw(c);
                        }
                    } finally {
                        if (c != null) {
                            mSurfaceHolder.unlockCanvasAndPost(c);
                        }
                        // frameTick now holds the time the frame took, posting included.
                        frameTick =  System.currentTimeMillis() - frameTick;
                    }
                    
                    // Pads each frame to FRAME_INTERVAL (100 ms, about 10 frames a second). A 30
                    // ms frame sleeps 70 ms, and a frame of 100 ms or more does not sleep.
                    if (frameTick < GameView.FRAME_INTERVAL) {
                        Thread.sleep(GameView.FRAME_INTERVAL - frameTick);
                    }
                    
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread, which lets the join in
                    // surfaceDestroyed finish.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
}
