/*
 * One item of bill_list's list. Every field, including amt and cash_status, is the String the
 * server sent, with no parsing here.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:待提现的交易
 */
public class WaitTakeNowData {
    private String amt;
    private String cash_status;
    private String dayOfWeek;
    private String tradeDate;

    public String getAmt() {
        return amt;
    }

    public String getCash_status() {
        return cash_status;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public String getTradeDate() {
        return tradeDate;
    }
}
