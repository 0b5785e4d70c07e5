/*
 * A bank branch's name and number that can be passed in Intents. The Parcel constructor,
 * writeToParcel and CREATOR together carry the two fields across.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:银行支行
 */
public class BranchData implements Parcelable {
    private String bankBranchName;
    private String bankBranchNum;

    /**
     * Reads in the same order writeToParcel writes, name then number. Reordering one side without
     * the other would swap the two values.
     */
    protected BranchData(Parcel in) {
        bankBranchName = in.readString();
        bankBranchNum = in.readString();
    }

    public String getBankBranchName() {
        return bankBranchName;
    }

    public String getBankBranchNum() {
        return bankBranchNum;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bankBranchName);
        dest.writeString(bankBranchNum);
    }

    /**
     * Android requires this static CREATOR to rebuild BranchData and its arrays from a Parcel.
     */
    public static final Parcelable.Creator<BranchData> CREATOR = new Parcelable.Creator<BranchData>() {
        @Override
        public BranchData createFromParcel(Parcel source) {
            return new BranchData(source);
        }

        @Override
        public BranchData[] newArray(int size) {
            return new BranchData[size];
        }
    };
}
