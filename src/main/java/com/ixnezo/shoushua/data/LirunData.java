/*
 * Amounts are split two ways: by source (redbag, upgrade, trade) and by period (all, today,
 * yesterday, the day before), plus currentBalance. Nothing here checks that the parts add up to
 * balanceAll; each value is only what the server sent.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:分润汇总（元）
 */
public class LirunData {
    private double redbagBalance;
    private double upgradeBalance;
    private double tradeBalance;
    private double balanceAll;
    private double balanceToday;
    private double balanceYesterday;
    private double balanceBeforeYesterday;
    private double currentBalance;

    public double getRedbagBalance() {
        return redbagBalance;
    }

    public double getUpgradeBalance() {
        return upgradeBalance;
    }

    public double getTradeBalance() {
        return tradeBalance;
    }

    public double getBalanceAll() {
        return balanceAll;
    }

    public double getBalanceToday() {
        return balanceToday;
    }

    public double getBalanceYesterday() {
        return balanceYesterday;
    }

    public double getBalanceBeforeYesterday() {
        return balanceBeforeYesterday;
    }

    public double getCurrentBalance() {
        return currentBalance;
    }
}
