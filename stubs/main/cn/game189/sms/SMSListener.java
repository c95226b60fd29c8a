/*
 * STAND-IN for China Telecom's SMS billing SDK listener: the answers SMS.checkFee gives.
 */
package cn.game189.sms;

public interface SMSListener
{
    /** The fee was paid. */
    public void smsOK(String feeCode);

    /** The fee was not paid. */
    public void smsFail(String feeCode, int errorCode);

    /** The player left the billing screen. */
    public void smsCancel(String feeCode, int errorCode);
}
