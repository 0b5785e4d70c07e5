/*
 * Carries a goldMoney and a sliverMoney amount, a level, and a list of per-channel gold and sliver
 * rates, and makes them Parcelable so they can travel in an Intent or Bundle. writeToParcel writes
 * the two doubles, the int and the list in that order, and the Parcel constructor reads them back
 * in the same order.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewRateData implements Parcelable {

    private double goldMoney;
    private double sliverMoney;
    private int level;
    /**
     * Its elements are RldListBean, which must stay Serializable because Parcel.writeList falls
     * back to Java serialization for objects that are not Parcelable.
     */
    private List<RldListBean> rldList;

    public double getGoldMoney() {
        return goldMoney;
    }

    public void setGoldMoney(double goldMoney) {
        this.goldMoney = goldMoney;
    }

    public double getSliverMoney() {
        return sliverMoney;
    }

    public void setSliverMoney(double sliverMoney) {
        this.sliverMoney = sliverMoney;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<RldListBean> getRldList() {
        return rldList;
    }

    public void setRldList(List<RldListBean> rldList) {
        this.rldList = rldList;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.goldMoney);
        dest.writeDouble(this.sliverMoney);
        dest.writeInt(this.level);
        dest.writeList(this.rldList);
    }

    public NewRateData() {
    }

    protected NewRateData(Parcel in) {
        this.goldMoney = in.readDouble();
        this.sliverMoney = in.readDouble();
        this.level = in.readInt();
        // readList appends into the list it is given, so a fresh ArrayList is made first; the
        // rebuilt object therefore holds its own list, not the sender's.
        this.rldList = new ArrayList<RldListBean>();
        // The bean's class loader is passed so the serialized elements can be resolved when they
        // are read back.
        in.readList(this.rldList, RldListBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<NewRateData> CREATOR = new Parcelable.Creator<NewRateData>() {
        @Override
        public NewRateData createFromParcel(Parcel source) {
            return new NewRateData(source);
        }

        @Override
        public NewRateData[] newArray(int size) {
            return new NewRateData[size];
        }
    };

    public static class RldListBean implements Serializable {

        private String channelName;
        private double goldRate;
        private double sliverRate;

        public String getChannelName() {
            return channelName;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public double getGoldRate() {
            return goldRate;
        }

        public void setGoldRate(double goldRate) {
            this.goldRate = goldRate;
        }

        public double getSliverRate() {
            return sliverRate;
        }

        public void setSliverRate(double sliverRate) {
            this.sliverRate = sliverRate;
        }

    }
}
