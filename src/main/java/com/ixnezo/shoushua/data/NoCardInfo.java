/*
 * A saved card as getcardinfo lists it, made Parcelable so one card can be handed between screens.
 * All nine fields are strings and cross the Parcel in the fixed order id, cardNum, bankName,
 * saruAccountName, saruBankLinked, cvv2, phone, expDate, saruCertNo.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:已保存的信用卡（无卡支付、信用卡还款用）
 */
public class NoCardInfo implements Parcelable {
    private String id;
    private String cardNum;
    private String bankName;
    private String saruAccountName;
    private String saruBankLinked;
    private String cvv2;
    private String phone;
    private String expDate;
    private String saruCertNo;

    /**
     * Mirrors writeToParcel line for line. Every field is a String, so a misordered read would not
     * fail; it would put, say, the phone into cvv2.
     */
    protected NoCardInfo(Parcel in) {
        id = in.readString();
        cardNum = in.readString();
        bankName = in.readString();
        saruAccountName = in.readString();
        saruBankLinked = in.readString();
        cvv2 = in.readString();
        phone = in.readString();
        expDate = in.readString();
        saruCertNo = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getCardNum() {
        return cardNum;
    }

    public String getBankName() {
        return bankName;
    }

    public String getSaruAccountName() {
        return saruAccountName;
    }

    public String getSaruBankLinked() {
        return saruBankLinked;
    }

    public String getCvv2() {
        return cvv2;
    }

    public String getPhone() {
        return phone;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getSaruCertNo() {
        return saruCertNo;
    }

    /**
     * No file descriptors are written, so the value is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(cardNum);
        dest.writeString(bankName);
        dest.writeString(saruAccountName);
        dest.writeString(saruBankLinked);
        dest.writeString(cvv2);
        dest.writeString(phone);
        dest.writeString(expDate);
        dest.writeString(saruCertNo);
    }

    /**
     * Android reads this static field by name when it unparcels a NoCardInfo.
     */
    public static final Parcelable.Creator<NoCardInfo> CREATOR = new Parcelable.Creator<NoCardInfo>() {
        @Override
        public NoCardInfo createFromParcel(Parcel source) {
            return new NoCardInfo(source);
        }

        @Override
        public NoCardInfo[] newArray(int size) {
            return new NoCardInfo[size];
        }
    };
}
