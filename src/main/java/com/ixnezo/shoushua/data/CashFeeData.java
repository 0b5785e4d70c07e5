/*
 * Reply of cashFeelist; both fees stay the strings the server sent, not numbers.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:一笔交易的手续费（元）：handFee1 普通费率，handFee2 合伙人费率
 */
public class CashFeeData {
    private String handFee1;
    private String handFee2;

    public String getHandFee1() {
        return handFee1;
    }

    public String getHandFee2() {
        return handFee2;
    }
}
