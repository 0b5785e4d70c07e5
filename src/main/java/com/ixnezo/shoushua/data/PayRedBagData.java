/*
 * One item of pay_redbag_list. redbagStatus is an int, so a reply that omits it leaves the default
 * 0, which is not the claimed value 1.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:交易红包：交易金额、时间，redbagStatus 1 为已领取
 */
public class PayRedBagData {
    private double transAmount;
    private String transTime;
    private int redbagStatus;
    private double redbagAmount;

    public double getTransAmount() {
        return transAmount;
    }

    public String getTransTime() {
        return transTime;
    }

    public int getRedbagStatus() {
        return redbagStatus;
    }

    public double getRedbagAmount() {
        return redbagAmount;
    }
}
