/*
 * Reply of leverupdate for the level that was sent. cost is an int of whole yuan, and the ten
 * rates are doubles in pairs; for example, rate31 and rate32 are the third channel's ordinary and
 * partner rates. The rates are fractions, so a value of 0.0055 means 0.55 percent.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:升级费用（元）与各通道费率：rateN1 为普通费率，rateN2 为合伙人费率（小数）
 */
public class LeverUpdate {
    private int cost;
    private double rate11;
    private double rate12;
    private double rate21;
    private double rate22;
    private double rate31;
    private double rate32;
    private double rate41;
    private double rate42;
    private double rate51;
    private double rate52;

    public int getCost() {
        return cost;
    }

    public double getRate11() {
        return rate11;
    }

    public double getRate12() {
        return rate12;
    }

    public double getRate21() {
        return rate21;
    }

    public double getRate22() {
        return rate22;
    }

    public double getRate31() {
        return rate31;
    }

    public double getRate32() {
        return rate32;
    }

    public double getRate41() {
        return rate41;
    }

    public double getRate42() {
        return rate42;
    }

    public double getRate51() {
        return rate51;
    }

    public double getRate52() {
        return rate52;
    }
}
