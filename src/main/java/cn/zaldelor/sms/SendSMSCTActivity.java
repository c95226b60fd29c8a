/*
 * Runs a purchase through the cn.game189 SMS library. onCreate reads the fee details from the
 * intent extras, shows an empty layout and calls SMS.checkFee with a listener. A confirmed payment
 * reports index as a success to GameMainLogic and finishes, a cancel just finishes, and a failure
 * leaves the activity open.
 */
package cn.zaldelor.sms;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.game189.sms.SMS;
import cn.game189.sms.SMSListener;
import cn.zaldelor.game.knightaspiration.GameMainLogic;

public class SendSMSCTActivity extends Activity {
    private String feeName;
    private String feeCode;
    private String tip;
    private String okInfo;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before checkFee, which reads the fields this fills.
        getInfo();
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(1);
        setContentView(ll);

        //启动计费
        if (SMS.checkFee(feeName, this, new SMSListener() {

            @Override
            public void smsOK(String code) {
                GameMainLogic.getInstance().SMSCallback(index, true);
                finish();
            }

            @Override
            public void smsFail(String code, int message) {}

            @Override
            public void smsCancel(String code, int message) {
                finish();
            }

        }, feeCode, tip, okInfo)) {
            // When checkFee returns true, a game string is shown and the activity closes right
            // away.
            Toast.makeText(SendSMSCTActivity.this, GameMainLogic.getString(30), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }
    
    private void getInfo() {
    	Bundle b = this.getIntent().getExtras();
    	index = b.getInt("index");
    	feeName = b.getString("feeName");
    	feeCode = b.getString("feeCode");
    	tip = b.getString("tip");
    	okInfo = b.getString("okInfo");
    }

}
