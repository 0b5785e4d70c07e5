/*
 * One item of recomm_redbag's list. Both statuses are ints, and amt stays a String, unlike
 * PayRedBagData's double redbagAmount, so money from the two red-packet lists arrives in different
 * types.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:推荐红包：被推荐人、结算卡状态 stmStatus、红包状态与金额
 */
public class RecommRedBagData {
    private String saruAccountname;
    private String saruPhone;
    private int stmStatus;
    private int redbagStatus;
    private String amt;

    public String getSaruAccountname() {
        return saruAccountname;
    }

    public String getSaruPhone() {
        return saruPhone;
    }

    public int getStmStatus() {
        return stmStatus;
    }

    public int getRedbagStatus() {
        return redbagStatus;
    }

    public String getAmt() {
        return amt;
    }
}
