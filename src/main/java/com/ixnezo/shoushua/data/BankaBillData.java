package com.ixnezo.shoushua.data;

/**
 * Description:信用卡账单
 */
public class BankaBillData {
    private String bankName;
    private String cardNum;
    private double repaidAmount;

    public String getBankName() {
        return bankName;
    }

    public String getCardNum() {
        return cardNum;
    }

    public double getRepaidAmount() {
        return repaidAmount;
    }
}
