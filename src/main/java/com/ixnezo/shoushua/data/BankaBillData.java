/*
 * Adds repaidAmount, which BankaBillAdapter shows, to the saved card held by NoCardInfo. The
 * Parcel constructor hands the parcel on to NoCardInfo.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;

/**
 * Description:信用卡账单：已保存的信用卡及经本应用已还的金额
 */
public class BankaBillData extends NoCardInfo {
    private double repaidAmount;

    protected BankaBillData(Parcel in) {
        super(in);
    }

    public double getRepaidAmount() {
        return repaidAmount;
    }
}
