/*
 * One page of the mykehuitem reply. total counts every matching customer, while list holds only
 * the rows of the requested page, so total can be larger than list.size(). KehuData itself is not
 * Parcelable; only its ListBean rows are, so a single customer can be handed between screens.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Description:我的客户列表的一页，total 为符合条件的客户总数
 */
public class KehuData {
    private int total;
    private List<ListBean> list;

    public int getTotal() {
        return total;
    }

    public List<ListBean> getList() {
        return list;
    }

    /**
     * One customer row. Every field is a String, level and certification included.
     */
    public static class ListBean implements Parcelable {
        private String phone;
        private String name;
        private String date;
        private String level;
        private String certification;

        /**
         * Reads phone, name, date, level and certification in the order writeToParcel writes them,
         * so the two methods must change together.
         */
        protected ListBean(Parcel in) {
            phone = in.readString();
            name = in.readString();
            date = in.readString();
            level = in.readString();
            certification = in.readString();
        }

        public String getPhone() {
            return phone;
        }

        public String getName() {
            return name;
        }

        public String getDate() {
            return date;
        }

        public String getLevel() {
            return level;
        }

        public String getCertification() {
            return certification;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(phone);
            dest.writeString(name);
            dest.writeString(date);
            dest.writeString(level);
            dest.writeString(certification);
        }

        /**
         * Android looks up this field by name when it unparcels a ListBean.
         */
        public static final Parcelable.Creator<ListBean> CREATOR = new Parcelable.Creator<ListBean>() {
            @Override
            public ListBean createFromParcel(Parcel source) {
                return new ListBean(source);
            }

            @Override
            public ListBean[] newArray(int size) {
                return new ListBean[size];
            }
        };
    }
}
