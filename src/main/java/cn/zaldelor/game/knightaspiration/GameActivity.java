/*
 * Hosts the GameView from the main layout and forwards key and touch input to it. It also offers
 * two services the game calls: opening web or dial links, and launching FormActivity with a
 * described form.
 */
package cn.zaldelor.game.knightaspiration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.zaldelor.window.IWindow;

public class GameActivity extends Activity {
    private GameView mGameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mGameView= (GameView)findViewById(R.id.GameView);
        mGameView.setGameActivity(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        mGameView.onKeyDownHandler(keyCode, msg);
        // The back key always reaches GameView but skips Activity's own handling, so it does not
        // close the screen; all other keys also go on to the superclass.
        return (keyCode== KeyEvent.KEYCODE_BACK)?false:super.onKeyDown(keyCode, msg);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        mGameView.onKeyUpHandler(keyCode, msg);
        return (keyCode == KeyEvent.KEYCODE_BACK)?false:super.onKeyUp(keyCode, msg);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mGameView.onTouchEventHandler(e);
        return super.onTouchEvent(e);
    }

    /**
     * 在用户点击电话号码或者是 http链接时提供对应的处理
     * @param URL 以 tel: 或者 http:// 开头的地址
     * @return 是否支持跳转
     */
    public boolean platformRequest(String URL) {
        Uri uri;
        Intent it;
        if (URL.startsWith("http://")) {
            uri = Uri.parse(URL);
            it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            return true;
        } else if(URL.startsWith("tel:")){
            uri = Uri.parse(URL);
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            it = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(it);
            return true;
        }
        Log.w("ZaldeLor", "Not supported " + URL);
        return false;
    }

    /**
     * 打开表单
     * @param win 打开表单的窗口
     * @param views 表单的视图；0-文本，1-行编辑，2-数字编辑
     * @param texts 表单的文本，与视图一一对应
     */
    public void openForm(IWindow win, int[] views, String[] texts) {
        // The window is stored before launching so FormActivity's OK handler can find it; texts
        // must be at least as long as views, or the loop fails on the missing index.
        GameMainLogic.getInstance().setFormWindow(win);
        Intent intent= new Intent();
        intent.setClass(this, FormActivity.class);
        Bundle bundle= new Bundle();
        bundle.putInt("counts", views.length);
        for (int i= 0; i < views.length; i++)
        {
            bundle.putInt("view"+i, views[i]);
            bundle.putString("text"+i, texts[i]);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
