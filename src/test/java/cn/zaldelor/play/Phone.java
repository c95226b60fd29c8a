package cn.zaldelor.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.zaldelor.device.DisplayShadow;
import cn.zaldelor.device.SoundPoolShadow;
import cn.zaldelor.game.knightaspiration.FormActivity;
import cn.zaldelor.game.knightaspiration.GameCMActivity;
import cn.zaldelor.game.knightaspiration.GameMainLogic;
import cn.zaldelor.game.knightaspiration.GameMusic;
import cn.zaldelor.game.window.GameLoad;
import cn.zaldelor.game.window.GameMenu;
import cn.zaldelor.window.IWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game on a phone under Robolectric, for the start command (Play) and for tests: starts it from
 * GameCMActivity, starts the activities it asks for as Android would (the one below paused,
 * unfocused and stopped; back on top restarted and focused), delivers keys and touches through the
 * activity, waits for frames of the game's own GameThread on the display stand-in
 * (stubs/test/cn/zaldelor/device) and logs what happens. One game per JVM: GameMainLogic is a
 * singleton.
 */
public class Phone {
    private static boolean launched;
    /** Framework log tags left out of the log. */
    private static final List<String> QUIET = java.util.Arrays.asList("SystemFonts", "OverlayConfig", "SoundPool", "WindowOnBackDispatcher");

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<String> log = new ArrayList<String>();
    private final Map<MediaPlayer, String> music = new ConcurrentHashMap<MediaPlayer, String>();
    private PrintStream out;
    private boolean ended;
    private int toasts, logs;
    private Dialog dialog;
    private String windows = "";
    private ShadowSmsManager.TextSmsParams sms;

    /** Starts the game from its launcher (the opening stand-in shows; nothing waited for). */
    public static Phone start(PrintStream out) {
        if (launched)
            throw new IllegalStateException("one game per JVM: give each launching test its own class");
        launched = true;
        Phone p = new Phone();
        p.out = out;
        ShadowLog.setCaptureLogsEnabled(true);
        // As on a device without StrictMode: unclosed files are not reported.
        dalvik.system.CloseGuard.setEnabled(false);
        // The device plays any sound file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> p.music.put(mp, ""));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), GameCMActivity.class.getName());
        p.open(launcher);
        p.settle();
        return p;
    }

    /** Starts the game and waits until the game screen has drawn its first frame. */
    public static Phone launch() {
        Phone p = start(null);
        for (int i = 0; i < 300 && (display() == null || display().frames() == 0); i++)
            p.waitFrames(1);
        if (display() == null || display().frames() == 0)
            throw new IllegalStateException("the game screen drew no frame");
        return p;
    }

    /** Launches the game and presses fire on the title until the main menu (GameMenu) is open. */
    public static Phone toMenu() {
        Phone p = launch();
        for (int i = 0; i < 60 && p.find(GameMenu.class) == null; i++) {
            if (p.find(GameLoad.class) == null)
                p.key(KeyEvent.KEYCODE_DPAD_CENTER);
            p.waitFrames(5);
        }
        if (p.find(GameMenu.class) == null)
            throw new IllegalStateException("the main menu did not open");
        return p;
    }

    public static DisplayShadow display() {
        return DisplayShadow.current();
    }

    public GameMainLogic game() {
        return GameMainLogic.getInstance();
    }

    /** The activity on top, or null once all are closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** True once the process was killed (GameMainLogic.exitGame). */
    public boolean ended() {
        return ended;
    }

    public List<String> log() {
        return log;
    }

    public void log(String line) {
        String s = "[frame " + (display() == null ? 0 : display().frames()) + "] " + line;
        log.add(s);
        if (out != null)
            out.println(s);
    }

    /** The lock the game's input and drawing hold; hold it to read game state consistently. */
    public Object lock() {
        return display() == null ? this : display().holder();
    }

    /** Every window under GameMainLogic, parent before children. */
    public List<IWindow> windows() {
        List<IWindow> ret = new ArrayList<IWindow>();
        synchronized (lock()) {
            collect(game(), ret);
        }
        return ret;
    }

    private static void collect(IWindow w, List<IWindow> ret) {
        if (w.getChilds() == null)
            return;
        for (Object c : new ArrayList<Object>(w.getChilds())) {
            ret.add((IWindow) c);
            collect((IWindow) c, ret);
        }
    }

    /** The last window of this class, or null. */
    public <T> T find(Class<T> cls) {
        T ret = null;
        for (IWindow w : windows())
            if (cls.isInstance(w))
                ret = cls.cast(w);
        return ret;
    }

    /** Waits up to maxFrames for a window of this class; returns it or null. */
    public <T> T waitFor(Class<T> cls, int maxFrames) {
        for (int i = 0; i < maxFrames && find(cls) == null && !ended; i++)
            waitFrames(1);
        return find(cls);
    }

    // ---- input ------------------------------------------------------------------------------

    /** A key press and release (Android key code) through the window with focus. */
    public void key(int code) {
        long t = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        dispatch(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    private void dispatch(KeyEvent e) {
        if (dialog() != null)
            dialog().dispatchKeyEvent(e);
        else if (top() != null)
            top().dispatchKeyEvent(e);
    }

    /** A touch down and up at a point of the 800x480 screen. */
    public void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        touch(t, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** A drag from one point to another in five moves, one frame apart. */
    public void drag(int x1, int y1, int x2, int y2) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) {
            waitFrames(1);
            touch(t, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        touch(t, MotionEvent.ACTION_UP, x2, y2);
        settle();
    }

    private void touch(long down, int action, int x, int y) {
        if (dialog() != null) {
            log("touch ignored: a dialog is open (use ok or cancel)");
            return;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        if (top() != null)
            top().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Loses (false) or regains (true) the window focus of the activity on top. */
    public void focus(boolean on) {
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).windowFocusChanged(on);
        settle();
    }

    /** Types text into field n (from 0) of the open FormActivity. */
    public void text(int n, String s) {
        View v = top() instanceof FormActivity ? ((FormActivity) top()).get(n) : null;
        if (!(v instanceof EditText))
            throw new IllegalStateException("no text field " + n + " on " + name(top()));
        // Typed as its keyboard would: a field that takes digits only drops the other characters.
        KeyListener k = ((EditText) v).getKeyListener();
        SpannableStringBuilder typed = new SpannableStringBuilder();
        for (int i = 0; i < s.length(); i++) {
            CharSequence c = k instanceof InputFilter ? ((InputFilter) k).filter(s, i, i + 1, typed, typed.length(), typed.length()) : null;
            typed.append(c != null ? c : s.subSequence(i, i + 1));
        }
        ((EditText) v).setText(typed);
        if (!typed.toString().equals(s))
            log("typed: " + typed);
        settle();
    }

    /** Presses OK: an open dialog's positive button, else the screen's first button. */
    public void ok() {
        press(DialogInterface.BUTTON_POSITIVE, 0);
    }

    /** Presses cancel: an open dialog's negative button, else the screen's second button. */
    public void cancel() {
        press(DialogInterface.BUTTON_NEGATIVE, 1);
    }

    private void press(int which, int index) {
        Button b = null;
        if (dialog() instanceof AlertDialog)
            b = ((AlertDialog) dialog()).getButton(which);
        else if (dialog() == null && top() != null) {
            List<Button> buttons = new ArrayList<Button>();
            buttons(top().getWindow().getDecorView(), buttons);
            b = index < buttons.size() ? buttons.get(index) : null;
        }
        if (b == null || b.getVisibility() != View.VISIBLE)
            log("no such button");
        else if (!b.isEnabled())
            log("button \"" + b.getText() + "\" is disabled");
        else
            b.performClick();
        settle();
    }

    private static void buttons(View v, List<Button> ret) {
        if (v instanceof Button)
            ret.add((Button) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                buttons(((ViewGroup) v).getChildAt(i), ret);
    }

    /** Starts an activity of this app by an intent with extras, as the system would. */
    public void startActivity(String className, Bundle extras) {
        Intent i = new Intent().setClassName(RuntimeEnvironment.getApplication(), className);
        i.putExtras(extras);
        open(i);
        settle();
    }

    /** The phone's SMS service reports the last message sent: OK or a generic failure. */
    public void smsResult(boolean ok) {
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (p == null || p.getSentIntent() == null) {
            log("sms: no message was sent");
            return;
        }
        PendingIntent pi = p.getSentIntent();
        int code = ok ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        log("sms: sent result " + (ok ? "OK" : "failure"));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, code, null, null);
        settle();
    }

    // ---- time -------------------------------------------------------------------------------

    /**
     * Waits for n frames drawn by the game's GameThread; while the game screen is not showing,
     * for n times 100 ms. The main looper's clock moves on with real time and its tasks run.
     */
    public void waitFrames(int n) {
        long last = System.currentTimeMillis(), lastFrameAt = last, idleMs = 0;
        int seen = display() == null ? 0 : display().frames();
        int done = 0;
        while (done < n && !ended && !stack.isEmpty()) {
            DisplayShadow d = display();
            try {
                if (d != null && d.isValid())
                    d.awaitFrame(20);
                else
                    Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            if (d != null && d.isValid()) {
                int f = d.frames();
                if (f != seen)
                    lastFrameAt = now;
                done += f - seen;
                seen = f;
                if (now - lastFrameAt > 20000)
                    throw new IllegalStateException("the game drew no frame for 20 s");
            } else {
                idleMs += now - last;
                done = (int) (idleMs / 100);
                seen = d == null ? 0 : d.frames();
            }
            last = now;
            settle();
        }
    }

    // ---- activities -------------------------------------------------------------------------

    private void open(Intent i) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (i.getComponent() == null || !pkg.equals(i.getComponent().getPackageName())) {
            log("intent for another app (nothing opened): " + i.getAction() + " " + i.getDataString());
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + i.getComponent().getClassName());
        }
        log("activity started: " + cls.getSimpleName() + (i.getExtras() == null ? "" : " " + i.getExtras()));
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i);
        stack.add(c);
        c.create();
        if (!c.get().isFinishing())
            c.start().postCreate(null).resume().visible().windowFocusChanged(true);
        if (below != null) {
            below.windowFocusChanged(false);
            below.stop();
            surface(below.get(), false);
        }
    }

    private void close(ActivityController<? extends Activity> c) {
        boolean wasTop = c == stack.get(stack.size() - 1);
        boolean up = c.get().getWindow().getDecorView().getParent() != null;
        stack.remove(c);
        log("activity finished: " + name(c.get()));
        if (up)
            c.pause();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.restart().resume();
            surface(below.get(), true);
            below.windowFocusChanged(true);
        }
        if (up)
            c.windowFocusChanged(false).stop();
        c.destroy();
    }

    /** As on a device: a stopped activity's surface goes, and comes back when it shows again. */
    private static void surface(Activity a, boolean on) {
        DisplayShadow d = display();
        if (d != null && d.view().getContext() == a) {
            if (on)
                d.surfaceCreated();
            else
                d.surfaceDestroyed();
        }
    }

    /** Runs what is due on the main looper, starts and closes activities, logs what happened. */
    public void settle() {
        for (boolean busy = true; busy && !ended; ) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null) {
                open(i);
                busy = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack))
                if (c.get().isFinishing()) {
                    close(c);
                    busy = true;
                }
            report();
        }
        if (stack.isEmpty() && !ended) {
            ended = true;
            log("all activities closed");
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void report() {
        if (ShadowProcess.wasKilled(Process.myPid()) && !ended) {
            ended = true;
            log("process ended (Process.killProcess)");
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            log("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog d = dialog();
        if (d != null && d != dialog && d instanceof AlertDialog)
            log("dialog: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
        dialog = d;
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++)
            if (items.get(logs).type >= Log.INFO && !QUIET.contains(items.get(logs).tag))
                log("android log " + items.get(logs).tag + ": " + items.get(logs).msg);
        for (Integer id : SoundPoolShadow.takePlayed())
            log("sound played: sound " + id + " (in load order)");
        for (Map.Entry<MediaPlayer, String> e : music.entrySet()) {
            String state = shadowOf(e.getKey()).getState() + " " + musicName();
            if (!state.equals(e.getValue())) {
                e.setValue(state);
                log("music: " + state);
            }
        }
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (p != null && p != sms)
            log("sms: message to " + p.getDestinationAddress() + ": " + p.getText());
        sms = p;
        if (display() != null) {
            StringBuilder sb = new StringBuilder();
            for (IWindow w : windows())
                sb.append(sb.length() == 0 ? "" : ", ").append(w.getClass().getSimpleName());
            if (!sb.toString().equals(windows))
                log("windows: " + (windows = sb.toString()));
        }
    }

    /** The music file GameMusic loaded last (read for the log only). */
    private String musicName() {
        try {
            Field f = GameMusic.class.getDeclaredField("bgFileName");
            f.setAccessible(true);
            return String.valueOf(f.get(game().getMusic()));
        } catch (Exception e) {
            return "";
        }
    }

    private static String name(Activity a) {
        return a == null ? "no activity" : a.getClass().getSimpleName();
    }

    // ---- screen -----------------------------------------------------------------------------

    /** What the screen shows: the game display's last frame, or the activity on top and its dialog. */
    public Bitmap screen() {
        DisplayShadow d = display();
        if (d != null && d.isValid() && d.view().getContext() == top())
            return d.lastFrame();
        Bitmap b = Bitmap.createBitmap(DisplayShadow.WIDTH, DisplayShadow.HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (top() != null)
            top().getWindow().getDecorView().draw(c);
        if (dialog() != null) {
            View v = dialog().getWindow().getDecorView();
            c.drawColor(0x80000000);
            c.translate((b.getWidth() - v.getWidth()) / 2, (b.getHeight() - v.getHeight()) / 2);
            v.draw(c);
        }
        return b;
    }

    /** Writes the screen as a PNG. */
    public void shot(File file) {
        try (FileOutputStream fo = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, fo);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        log("screenshot: " + file.getName());
    }

    /** Ends the game's drawing (its surface goes), so nothing runs on after a test. */
    public void end() {
        if (display() != null)
            display().surfaceDestroyed();
    }
}
