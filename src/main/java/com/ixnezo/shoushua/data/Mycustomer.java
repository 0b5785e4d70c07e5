/*
 * Holds a snapshot of customer counts as twelve ints so it can be passed between Android
 * components as a Parcelable. The counts are whole totals and per-day counts split into lvl1, lvl2
 * and lvl3, plus myCustNumlvl1C and recommNum. Callers fill it through setters; writeToParcel
 * flattens every field, and the Parcel constructor, reached through CREATOR, rebuilds it by
 * reading the same twelve ints back. The parcel layout is positional and does not follow field
 * declaration order, so the writer and the reader must always be changed together.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:我的客户
 */
public class Mycustomer implements Parcelable {

    /**
     * All counts are ints that default to 0, so a field the caller never set parcels and reads
     * back as 0, with no way to tell it from a real zero.
     */
    private int myCustomerAll;
    private int myCustomerAllToday;
    private int myCustNumAll;
    private int myCustNumAllToday;
    private int myCustNumlvl1;
    private int myCustNumlvl2;
    private int myCustNumlvl3;
    private int myCustNumlvl1Today;
    private int myCustNumlvl2Today;
    private int myCustNumlvl3Today;
    private int myCustNumlvl1C;
    private int recommNum;

    public int getMyCustomerAll() {
        return myCustomerAll;
    }

    public void setMyCustomerAll(int myCustomerAll) {
        this.myCustomerAll = myCustomerAll;
    }

    public int getMyCustomerAllToday() {
        return myCustomerAllToday;
    }

    public void setMyCustomerAllToday(int myCustomerAllToday) {
        this.myCustomerAllToday = myCustomerAllToday;
    }

    public int getMyCustNumAll() {
        return myCustNumAll;
    }

    public void setMyCustNumAll(int myCustNumAll) {
        this.myCustNumAll = myCustNumAll;
    }

    public int getMyCustNumAllToday() {
        return myCustNumAllToday;
    }

    public void setMyCustNumAllToday(int myCustNumAllToday) {
        this.myCustNumAllToday = myCustNumAllToday;
    }

    public int getMyCustNumlvl1() {
        return myCustNumlvl1;
    }

    public void setMyCustNumlvl1(int myCustNumlvl1) {
        this.myCustNumlvl1 = myCustNumlvl1;
    }

    public int getMyCustNumlvl2() {
        return myCustNumlvl2;
    }

    public void setMyCustNumlvl2(int myCustNumlvl2) {
        this.myCustNumlvl2 = myCustNumlvl2;
    }

    public int getMyCustNumlvl3() {
        return myCustNumlvl3;
    }

    public void setMyCustNumlvl3(int myCustNumlvl3) {
        this.myCustNumlvl3 = myCustNumlvl3;
    }

    public int getMyCustNumlvl1Today() {
        return myCustNumlvl1Today;
    }

    public void setMyCustNumlvl1Today(int myCustNumlvl1Today) {
        this.myCustNumlvl1Today = myCustNumlvl1Today;
    }

    public int getMyCustNumlvl2Today() {
        return myCustNumlvl2Today;
    }

    public void setMyCustNumlvl2Today(int myCustNumlvl2Today) {
        this.myCustNumlvl2Today = myCustNumlvl2Today;
    }

    public int getMyCustNumlvl3Today() {
        return myCustNumlvl3Today;
    }

    public void setMyCustNumlvl3Today(int myCustNumlvl3Today) {
        this.myCustNumlvl3Today = myCustNumlvl3Today;
    }

    /**
     * Used when the object is filled through setters rather than unparcelled; every count starts
     * at 0.
     */
    public Mycustomer() {
    }

    public int getMyCustNumlvl1C() {
        return myCustNumlvl1C;
    }

    public void setMyCustNumlvl1C(int myCustNumlvl1C) {
        this.myCustNumlvl1C = myCustNumlvl1C;
    }

    public int getRecommNum() {
        return recommNum;
    }

    public void setRecommNum(int recommNum) {
        this.recommNum = recommNum;
    }


    /**
     * Returns 0 because only ints are written and no file descriptors are carried.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the parcel layout: myCustomerAll, myCustomerAllToday, myCustNumlvl1C
        // and recommNum come first, then the eight myCustNum fields. Moving one write without the
        // matching read shifts every later value; for example, writing recommNum before
        // myCustNumlvl1C here alone would make a recommNum of 7 come back as myCustNumlvl1C = 7.
        dest.writeInt(this.myCustomerAll);
        dest.writeInt(this.myCustomerAllToday);
        dest.writeInt(this.myCustNumlvl1C);
        dest.writeInt(this.recommNum);

        dest.writeInt(this.myCustNumAll);
        dest.writeInt(this.myCustNumAllToday);
        dest.writeInt(this.myCustNumlvl1);
        dest.writeInt(this.myCustNumlvl2);
        dest.writeInt(this.myCustNumlvl3);
        dest.writeInt(this.myCustNumlvl1Today);
        dest.writeInt(this.myCustNumlvl2Today);
        dest.writeInt(this.myCustNumlvl3Today);
    }

    /**
     * Android finds this field by name to rebuild instances; createFromParcel delegates to the
     * protected constructor, and newArray only allocates an array of nulls.
     */
    public static final Creator<Mycustomer> CREATOR = new Creator<Mycustomer>() {
        @Override
        public Mycustomer createFromParcel(Parcel source) {
            return new Mycustomer(source);
        }

        @Override
        public Mycustomer[] newArray(int size) {
            return new Mycustomer[size];
        }
    };

    /**
     * Reads the twelve ints in exactly the order writeToParcel wrote them, because a Parcel keeps
     * no field names and matches values by position alone.
     */
    protected Mycustomer(Parcel in) {
        this.myCustomerAll = in.readInt();
        this.myCustomerAllToday = in.readInt();
        this.myCustNumlvl1C = in.readInt();
        this.recommNum = in.readInt();

        this.myCustNumAll = in.readInt();
        this.myCustNumAllToday = in.readInt();
        this.myCustNumlvl1 = in.readInt();
        this.myCustNumlvl2 = in.readInt();
        this.myCustNumlvl3 = in.readInt();
        this.myCustNumlvl1Today = in.readInt();
        this.myCustNumlvl2Today = in.readInt();
        this.myCustNumlvl3Today = in.readInt();
    }
}
