/*
 * Parcelable holder for six string fields, filled through setters and passed between components
 * with an Android Parcel. writeToParcel and the Parcel constructor must list the fields in the
 * same order, because values are read back by position. CREATOR is what the framework calls to
 * rebuild an instance.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MyInfo implements Parcelable{


    private String saruAllName;
    private String saruCertNo;
    private String childBankName;
    private String parentBankName;
    private String customerLevel;
    private String saruBackCard;

    /**
     * Accessor names use a different case from their fields; getSaruAllname, for example, returns
     * saruAllName. Search for both spellings when renaming.
     */
    public String getSaruAllname() {
        return saruAllName;
    }

    public void setSaruAllname(String saruAllname) {
        this.saruAllName = saruAllname;
    }

    public String getSaruCertno() {
        return saruCertNo;
    }

    public void setSaruCertno(String saruCertno) {
        this.saruCertNo = saruCertno;
    }

    public String getChildBankName() {
        return childBankName;
    }

    public void setChildBankName(String childBankName) {
        this.childBankName = childBankName;
    }

    public String getParentBankName() {
        return parentBankName;
    }

    public void setParentBankName(String parentBankName) {
        this.parentBankName = parentBankName;
    }

    public String getCustomerLevel() {
        return customerLevel;
    }

    public void setCustomerLevel(String customerLevel) {
        this.customerLevel = customerLevel;
    }

    public String getSaruBackcard() {
        return saruBackCard;
    }

    public void setSaruBackcard(String saruBackcard) {
        this.saruBackCard = saruBackcard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.saruAllName);
        dest.writeString(this.saruCertNo);
        dest.writeString(this.childBankName);
        dest.writeString(this.parentBankName);
        dest.writeString(this.customerLevel);
        dest.writeString(this.saruBackCard);
    }

    public MyInfo() {
    }

    /**
     * Reads in exactly the order written above, so a new field must be added at the same position
     * in both methods or every later value shifts.
     */
    protected MyInfo(Parcel in) {
        this.saruAllName = in.readString();
        this.saruCertNo = in.readString();
        this.childBankName = in.readString();
        this.parentBankName = in.readString();
        this.customerLevel = in.readString();
        this.saruBackCard = in.readString();
    }

    /**
     * Used by the framework when unparcelling. newArray only allocates an array of the given size
     * filled with null.
     */
    public static final Parcelable.Creator<MyInfo> CREATOR = new Parcelable.Creator<MyInfo>() {
        @Override
        public MyInfo createFromParcel(Parcel source) {
            return new MyInfo(source);
        }

        @Override
        public MyInfo[] newArray(int size) {
            return new MyInfo[size];
        }
    };
}
