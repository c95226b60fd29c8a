/*
 * STAND-IN for China Mobile's game billing SDK (GameInterface), not the SDK itself: only the
 * members this game calls. Billing always answers unpaid; nothing contacts the network.
 */
package cn.emagsoftware.gamebilling.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GameInterface
{
    private static final String TAG = "GameInterface";

    /** Handed back once the opening animation is over. */
    public interface AnimationCompleteCallback
    {
        public void onAnimationCompleted(boolean musicOn);
    }

    public interface BillingCallback
    {
        public void onBillingSuccess();

        public void onBillingFail();

        public void onUserOperCancel();
    }

    public interface GameExitCallback
    {
        public void onConfirmExit();

        public void onCancelExit();
    }

    public static void initializeApp(Activity activity, String gameName, String company, String servicePhone)
    {
        Log.i(TAG, "initializeApp " + gameName);
    }

    /** Nothing is ever activated: the stand-in has no paid record. */
    public static boolean getActivateFlag(String billingIndex)
    {
        return false;
    }

    /** Billing always fails: the purchase check stays in force. */
    public static void doBilling(boolean useSms, boolean isRepeated, String billingIndex, BillingCallback callback)
    {
        Log.i(TAG, "doBilling " + billingIndex + ": unpaid");
        callback.onBillingFail();
    }

    /** The operator's game portal is not there: nothing opens. */
    public static void viewMoreGames(Context context)
    {
        Log.i(TAG, "viewMoreGames: no portal");
    }

    /** The SDK's own exit prompt is not there: the exit the player chose goes ahead. */
    public static void exit(GameExitCallback callback)
    {
        callback.onConfirmExit();
    }
}
