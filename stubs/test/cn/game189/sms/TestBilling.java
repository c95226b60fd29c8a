/*
 * Test code only: switches the SMS billing stand-in (stubs/main, cn.game189.sms.SMS) between its
 * unpaid answer and a paid one. It is compiled with the tests alone, so no start of the game can
 * reach it.
 */
package cn.game189.sms;

public final class TestBilling
{
    public static void setPaid(boolean paid)
    {
        SMS.paid = paid;
    }
}
