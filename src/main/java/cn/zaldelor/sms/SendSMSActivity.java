/*
 * Shows a purchase text in a scroll view above confirm and cancel buttons. Once the user has
 * scrolled to the end and confirmed a dialog, it sends a text message to the number passed in the
 * launching intent. onCreate builds the whole view in code, then registers a receiver for the send
 * result. On success the receiver reports payIndex to GameMainLogic and closes the activity; on
 * failure it re-enables sending. The cancel button and the success path both unregister that
 * receiver before finishing, and the back key is kept from leaving.
 */
package cn.zaldelor.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import cn.zaldelor.game.knightaspiration.GameMainLogic;

public class SendSMSActivity extends Activity
{
    ScrollView scrollView;
    TextView textView;
    Button sendBtn;
    Button backBtn;
    /**
     * Index of the purchase, read from the "payIndex" extra and passed back unchanged to
     * GameMainLogic.SMSCallback on success.
     */
    int payIndex;

    private LinearLayout btnLayout;
    private LinearLayout viewLayout;
    /**
     * False while a send is in flight, so the scroll touch check cannot re-enable the send button
     * until the result receiver sets this back to true on failure.
     */
    boolean sendEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sendEnabled = true;

        // getExtras is dereferenced without a check, so the launching intent must carry these
        // extras.
        Bundle b = this.getIntent().getExtras();
        payIndex = b.getInt("payIndex");
        String msgText = b.getString("msgText");
        final String smsMsg = b.getString("smsMsg");
        final String phone = b.getString("phone");
        // A random UUID makes the broadcast action unique to this activity instance, so the
        // receiver registered below reacts only to the result of its own message. It also keeps
        // PendingIntent.getBroadcast with request code 0 distinct for each instance.
        final String sentAction = phone + "." + UUID.randomUUID().toString();

        int buttonMargin = 80;

        viewLayout = new LinearLayout(this);
        viewLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams viewLayLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        viewLayout.setLayoutParams(viewLayLp);
        viewLayout.setGravity(Gravity.CENTER);

        scrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollViewLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        // Together with the -80 top margin on the button row, this reserves 80 pixels below the
        // scroll view and pulls the buttons up into that gap.
        scrollViewLp.bottomMargin = buttonMargin;
        scrollView.setLayoutParams(scrollViewLp);
        textView = new TextView(this);

        textView.setText(msgText);
        scrollView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Send stays disabled until the text is scrolled to its end: with a 400 pixel view
                // and 1000 pixel text, scrollY must reach 600 before 400 + 600 is no longer below
                // 1000. The check uses the scroll position at the moment of the touch event.
                if ((scrollView.getHeight() + v.getScrollY()) < textView.getHeight()) {
                    sendBtn.setEnabled(false);
                } else {
                    sendBtn.setEnabled(sendEnabled);
                }
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls.
                return false;
            }
        });
        scrollView.addView(textView);

        //button layout
        btnLayout = new LinearLayout(this);
        btnLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnLayoutLp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLayoutLp.topMargin = -buttonMargin;
        btnLayout.setLayoutParams(btnLayoutLp);

        //SEND
        sendBtn = new Button(this);
        sendBtn.setText("确定");
        sendBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder (SendSMSActivity.this);
                dialog.setTitle("购买确认");
                dialog.setMessage("确认要购买吗？");
                dialog.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Disabling before sending keeps repeated taps from starting a second
                            // send while the result is pending.
                            sendEnabled = false;
                            sendBtn.setEnabled(false);
                            Intent sentIntent = new Intent(sentAction);
                            // Restricting the broadcast to this package keeps the sent-status
                            // intent inside this app.
                            sentIntent.setPackage(getPackageName());
                            PendingIntent sentPI = PendingIntent.getBroadcast(SendSMSActivity.this, 0, sentIntent, 0);

                            SmsManager smsManage = SmsManager.getDefault();
                            // Only a sent PendingIntent is given and no delivery intent, so the
                            // outcome depends on the send result alone.
                            smsManage.sendTextMessage(phone, null, smsMsg, sentPI,  null);

                            Toast.makeText(SendSMSActivity.this, "正在发送短信，请稍候……", Toast.LENGTH_SHORT).show();
                        }});
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }
        });
        btnLayout.addView(sendBtn);

        //BACK
        backBtn = new Button(this);
        backBtn.setText("取消");
        backBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Toast.makeText(SendSMSActivity.this, "正在返回游戏，请稍候……", Toast.LENGTH_SHORT).show();
                // The receiver is registered at the end of onCreate, so it is unregistered here
                // before finish.
                unregisterReceiver(receiver);
                SendSMSActivity.this.finish();
            }
        });
        btnLayout.addView(backBtn);

        //the main view
        viewLayout.addView(scrollView);
        viewLayout.addView(btnLayout);

        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
              // Runs once after the first layout. If the whole text already fits there is nothing
              // to scroll, so send is enabled at once. The listener then removes itself so later
              // layouts don't override the scroll-based state.
              sendBtn.setEnabled(textView.getHeight()<=scrollView.getHeight());
              ViewTreeObserver obs = scrollView.getViewTreeObserver();
              obs.removeGlobalOnLayoutListener(this);
          }
        });
        setContentView(viewLayout);

        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The result code is the one set on the sent PendingIntent. RESULT_OK counts as
                // success and every other code as failure.
                switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Disabling the cancel button keeps its unregister and finish from running a
                    // second time alongside this path.
                    backBtn.setEnabled(false);
                    GameMainLogic gl = GameMainLogic.getInstance();
                    gl.SMSCallback(payIndex, true);

                    Toast.makeText(SendSMSActivity.this, "购买成功，正在返回游戏，请稍候……", Toast.LENGTH_SHORT).show();
                    unregisterReceiver(receiver);
                    SendSMSActivity.this.finish();
                    break;
                default:
                    Toast.makeText(SendSMSActivity.this, "发送短信失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    // Resetting both the flag and the button lets the user retry without scrolling
                    // again.
                    sendEnabled = true;
                    sendBtn.setEnabled(true);
                    break;
                }
            }
        };

        registerReceiver(receiver, new IntentFilter(sentAction));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns false without reaching super.onKeyDown, so the activity's default
        // back handling there does not run. The user leaves through the cancel button or a
        // successful send.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Created in onCreate and registered for the per-instance sent action.
     */
    BroadcastReceiver receiver;
}
