/*
 * STAND-IN for China Telecom's SMS billing SDK (SMS.checkFee), not the SDK itself. It sends no
 * message and always answers unpaid: smsFail, then a dialog saying so whose button leaves the
 * billing screen (smsCancel). Only a test can make it answer paid (stubs/test, TestBilling);
 * no start, setting or file reaches that switch.
 */
package cn.game189.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class SMS
{
    public static final int FAIL_UNPAID = 1;
    public static final int CANCEL_BY_USER = 2;

    /** Package-private: set by test code only. */
    static boolean paid;

    /** @return false: the answer comes through the listener */
    public static boolean checkFee(String feeName, Activity activity, final SMSListener listener, final String feeCode, String tip, String okInfo)
    {
        if (paid)
        {
            Log.i("SMS", "checkFee " + feeName + " " + feeCode + ": paid");
            listener.smsOK(feeCode);
            return false;
        }
        Log.i("SMS", "checkFee " + feeName + " " + feeCode + ": unpaid");
        listener.smsFail(feeCode, FAIL_UNPAID);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(tip);
        builder.setMessage("计费失败：未付费");
        builder.setCancelable(false);
        builder.setPositiveButton("返回", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                listener.smsCancel(feeCode, CANCEL_BY_USER);
            }
        });
        builder.show();
        return false;
    }
}
