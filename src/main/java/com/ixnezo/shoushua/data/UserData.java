/*
 * Stores the user and terminal fields returned at login, on top of the ResponseResult base, and
 * makes them Parcelable. Serialization goes base first: writeToParcel calls super before writing
 * its own seventeen fields, and the Parcel constructor calls super(in) before reading them back in
 * the same order. HandBrushUtil also turns this object into JSON with Gson and stores it in a
 * file. Gson keys the JSON by field name, so renaming a field makes previously stored files lose
 * that value on the next read.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:登录成功返回的结果
 */
public class UserData extends ResponseResult implements Parcelable {
    private String lordnum;
    private int renMark;
    private int saruId;
    private String key62;
    private String zmk;
    private String saruNum;
    private String sn;
    private String iinvnum;
    private String termNum;
    private String errorMsg;
    private String customerLevel;
    /**
     * Starts as "" for objects built with the no-arg constructor. Gson builds through that
     * constructor too, so the "" stays when the stored JSON lacks this key. The Parcel constructor
     * overwrites it with whatever was written, which can be null.
     */
    private String saruCertNo = "";
    private String soId;
    private String name;
    private String servicePhone;
    private String showFlag;
    private String resultMsg;

    /**
     * Used both for direct construction and by Gson when reading the stored user file.
     */
    public UserData() {
    }

    public String getShowFlag() {
        return showFlag;
    }

    public void setShowFlag(String showFlag) {
        this.showFlag = showFlag;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public void setServicePhone(String servicePhone) {
        this.servicePhone = servicePhone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSoId() {
        return soId;
    }

    public void setSoId(String soId) {
        this.soId = soId;
    }

    public String getSaruCertNo() {
        return saruCertNo;
    }

    public void setSaruCertNo(String saruCertNo) {
        this.saruCertNo = saruCertNo;
    }

    public String getCustomerLevel() {
        return customerLevel;
    }

    public void setCustomerLevel(String customerLevel) {
        this.customerLevel = customerLevel;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setLordnum(String lordnum) {
        this.lordnum = lordnum;
    }

    public void setRenMark(int RenMark) {
        this.renMark = RenMark;
    }

    public void setSaruId(int saruId) {
        this.saruId = saruId;
    }

    public void setKey62(String key62) {
        this.key62 = key62;
    }

    public void setZmk(String zmk) {
        this.zmk = zmk;
    }

    public void setSaruNum(String saruNum) {
        this.saruNum = saruNum;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setIinvnum(String iinvnum) {
        this.iinvnum = iinvnum;
    }

    public void setTermNum(String termNum) {
        this.termNum = termNum;
    }

    public String getLordnum() {
        return lordnum;
    }

    public int getRenMark() {
        return renMark;
    }

    public int getSaruId() {
        return saruId;
    }

    public String getKey62() {
        return key62;
    }

    public String getZmk() {
        return zmk;
    }

    public String getSaruNum() {
        return saruNum;
    }

    public String getSn() {
        return sn;
    }

    public String getIinvnum() {
        return iinvnum;
    }

    public String getTermNum() {
        return termNum;
    }

    /**
     * Prints only lordnum through termNum, under the label RenMark for renMark. errorMsg and the
     * later fields, and any ResponseResult state, do not appear.
     */
    @Override
    public String toString() {
        return "UserData{" +
                "lordnum='" + lordnum + '\'' +
                ", RenMark=" + renMark +
                ", saruId=" + saruId +
                ", key62='" + key62 + '\'' +
                ", zmk='" + zmk + '\'' +
                ", saruNum='" + saruNum + '\'' +
                ", sn='" + sn + '\'' +
                ", iinvnum='" + iinvnum + '\'' +
                ", termNum='" + termNum + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class state must come first, because the Parcel constructor calls super(in)
        // before reading its own fields.
        super.writeToParcel(dest, flags);
        dest.writeString(this.lordnum);
        dest.writeInt(this.renMark);
        dest.writeInt(this.saruId);
        dest.writeString(this.key62);
        dest.writeString(this.zmk);
        dest.writeString(this.saruNum);
        dest.writeString(this.sn);
        dest.writeString(this.iinvnum);
        dest.writeString(this.termNum);

        // The fields from errorMsg onward follow termNum in this exact sequence. A new field must
        // be appended here and at the same position in the Parcel constructor, or every later
        // value is read into the wrong field.
        dest.writeString(this.errorMsg);
        dest.writeString(this.customerLevel);
        dest.writeString(this.saruCertNo);
        dest.writeString(this.soId);
        dest.writeString(this.name);
        dest.writeString(this.servicePhone);
        dest.writeString(this.showFlag);
        dest.writeString(this.resultMsg);
    }

    /**
     * Mirrors writeToParcel: super(in) consumes the ResponseResult part first. The two ints sit
     * between strings, so renMark and saruId must be read with readInt right after lordnum.
     */
    protected UserData(Parcel in) {
        super(in);
        this.lordnum = in.readString();
        this.renMark = in.readInt();
        this.saruId = in.readInt();
        this.key62 = in.readString();
        this.zmk = in.readString();
        this.saruNum = in.readString();
        this.sn = in.readString();
        this.iinvnum = in.readString();
        this.termNum = in.readString();
        this.errorMsg = in.readString();
        this.customerLevel = in.readString();
        this.saruCertNo = in.readString();
        this.soId = in.readString();
        this.name = in.readString();
        this.servicePhone = in.readString();
        this.showFlag = in.readString();
        this.resultMsg = in.readString();
    }

    /**
     * Android looks this field up to rebuild UserData; newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel source) {
            return new UserData(source);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };
}
