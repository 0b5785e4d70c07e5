/*
 * BankAdapter lists a bank by its head-office name, and the number stays on the item alongside it.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:银行总行
 */
public class BankEntity {
    private String bankHeadOfficeName;
    private String bankHeadOfficeNum;

    public String getBankHeadOfficeName() {
        return bankHeadOfficeName;
    }

    public String getBankHeadOfficeNum() {
        return bankHeadOfficeNum;
    }
}
