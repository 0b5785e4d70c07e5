/*
 * Reply of join_agent. The two fees are doubles, and the rate list reuses NewRateData's
 * RldListBean entries rather than a type of its own.
 */
package com.ixnezo.shoushua.data;

import java.util.List;

/**
 * Description:代理加盟费（元）与各通道的代理费率
 */
public class JoinAgent {
    private double goldMoney;
    private double sliverMoney;
    private List<NewRateData.RldListBean> rldList;

    public double getGoldMoney() {
        return goldMoney;
    }

    public double getSliverMoney() {
        return sliverMoney;
    }

    public List<NewRateData.RldListBean> getRldList() {
        return rldList;
    }
}
