/*
 * Reply of zhihangInfo for a card number; cardType is a plain String, not an enum.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:卡号查询的卡类型（DEBIT_CARD/CREDIT_CARD）与所属银行
 */
public class ZhiHnagData {
    private String cardType;
    private String bankId;

    public String getCardType() {
        return cardType;
    }

    public String getBankId() {
        return bankId;
    }
}
