/*
 * Start-up screen that initialises the billing library's game interface, shows its opening
 * animation as the content view, and then hands over to GameActivity.
 */
package cn.zaldelor.game.knightaspiration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.emagsoftware.gamebilling.api.GameInterface;
import cn.emagsoftware.gamebilling.view.OpeningAnimation;

public class GameCMActivity extends Activity {
    private OpeningAnimation mOpeningAnimation;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameInterface.initializeApp(this, "小侠闯江湖", "示例游戏公司", "0000-00000000");
        // When the animation ends, this activity is registered with GameMainLogic, music starts
        // only if musicOn is true, and then GameActivity is started.
        mOpeningAnimation = new OpeningAnimation(this, true, new GameInterface.AnimationCompleteCallback() {
            @Override
            public void onAnimationCompleted(boolean musicOn)
            {
                {//重新设置当前Activity
                    GameMainLogic gl= GameMainLogic.getInstance();
                    gl.setCmActivity(GameCMActivity.this);
                    if (musicOn)
                    {
                        GameMusic music= gl.getMusic();
                        music.play();
                    }
                }
                startActivity(new Intent(GameCMActivity.this, GameActivity.class));
            }
        });
        setContentView(mOpeningAnimation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the splash resources and drops the reference; the null check skips this when
        // there is no animation left to release.
        if (mOpeningAnimation != null) {
            mOpeningAnimation.destroySplash();
            mOpeningAnimation = null;
        }
    }
}
