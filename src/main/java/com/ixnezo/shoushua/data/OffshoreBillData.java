/*
 * One item of offshore_bill's list. amount is a double, while the time, weekday and country stay
 * the strings the server sent.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:境外交易
 */
public class OffshoreBillData {
    private String week;
    private String transTime;
    private String country;
    private double amount;

    public String getWeek() {
        return week;
    }

    public String getTransTime() {
        return transTime;
    }

    public String getCountry() {
        return country;
    }

    public double getAmount() {
        return amount;
    }
}
