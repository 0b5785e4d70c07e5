/*
 * Holds one page of a profit listing: paging counters, three balance totals, an item count, and
 * two lists, pahlist of PahlistBean records and profite of ProfiteBean records. The object is
 * built through setters and copied between components as a Parcelable, with writeToParcel and the
 * Parcel constructor walking the fields in one fixed order. The two nested record types travel
 * inside those lists in different ways. ProfiteBean is a Parcelable with its own CREATOR, while
 * PahlistBean goes through Java serialization.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MyProfiteListData implements Parcelable {


    /**
     * Paging values are stored exactly as given. Nothing here checks that currentPage lies between
     * previousPage and nextPage or stays within maxPage.
     */
    private int maxPage;
    private int nextPage;
    private int pageSize;
    private int currentPage;
    private int previousPage;
    private double balanceAll;
    private double balanceAllToday;
    private double current_balance;
    private int count;
    private List<PahlistBean> pahlist;
    private List<ProfiteBean> profite;

    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPreviousPage() {
        return previousPage;
    }

    public void setPreviousPage(int previousPage) {
        this.previousPage = previousPage;
    }

    public double getBalanceAll() {
        return balanceAll;
    }

    public void setBalanceAll(double balanceAll) {
        this.balanceAll = balanceAll;
    }

    public double getBalanceAllToday() {
        return balanceAllToday;
    }

    public void setBalanceAllToday(double balanceAllToday) {
        this.balanceAllToday = balanceAllToday;
    }

    public double getCurrent_balance() {
        return current_balance;
    }

    public void setCurrent_balance(double current_balance) {
        this.current_balance = current_balance;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller change this
     * object. getProfite behaves the same way.
     */
    public List<PahlistBean> getPahlist() {
        return pahlist;
    }

    public void setPahlist(List<PahlistBean> pahlist) {
        this.pahlist = pahlist;
    }

    public List<ProfiteBean> getProfite() {
        return profite;
    }

    public void setProfite(List<ProfiteBean> profite) {
        this.profite = profite;
    }

    /**
     * Serializable rather than Parcelable, so when pahlist goes through writeList each record is
     * stored with Java serialization. All its fields are primitives or Strings, which
     * serialization handles with no extra code.
     */
    public static class PahlistBean implements java.io.Serializable {

        private double amount;
        private int profiteAccountHistoryId;
        private String bizType;
        private double profiteRate;
        private double transAmount;
        private String orderExternalId;
        private String accountForward;
        private double currentBalance;
        private int profiteAccountId;
        private String createTime;
        private String status;

        public int getProfiteAccountHistoryId() {
            return profiteAccountHistoryId;
        }

        public void setProfiteAccountHistoryId(int profiteAccountHistoryId) {
            this.profiteAccountHistoryId = profiteAccountHistoryId;
        }

        public int getProfiteAccountId() {
            return profiteAccountId;
        }

        public void setProfiteAccountId(int profiteAccountId) {
            this.profiteAccountId = profiteAccountId;
        }

        public double getCurrentBalance() {
            return currentBalance;
        }

        public void setCurrentBalance(double currentBalance) {
            this.currentBalance = currentBalance;
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public String getOrderExternalId() {
            return orderExternalId;
        }

        public void setOrderExternalId(String orderExternalId) {
            this.orderExternalId = orderExternalId;
        }

        public String getBizType() {
            return bizType;
        }

        public void setBizType(String bizType) {
            this.bizType = bizType;
        }

        public String getAccountForward() {
            return accountForward;
        }

        public void setAccountForward(String accountForward) {
            this.accountForward = accountForward;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public double getTransAmount() {
            return transAmount;
        }

        public void setTransAmount(double transAmount) {
            this.transAmount = transAmount;
        }

        public double getProfiteRate() {
            return profiteRate;
        }

        public void setProfiteRate(double profiteRate) {
            this.profiteRate = profiteRate;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Parcelable with its own CREATOR. writeList stores each element as its class name followed by
     * its fields, and readList uses the supplied class loader to find CREATOR and rebuild it.
     */
    public static class ProfiteBean implements Parcelable {

        private double amount;
        /**
         * Field names mix snake_case and camelCase, and the accessors keep that spelling;
         * getBiz_type, for example, returns biz_type.
         */
        private String account_forward;
        private String dayOfWeek;
        private String transDate;
        private String order_external_id;
        private String type;
        private String biz_type;

       

        public String getBiz_type() {
            return biz_type;
        }

        public void setBiz_type(String biz_type) {
            this.biz_type = biz_type;
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public String getAccount_forward() {
            return account_forward;
        }

        public void setAccount_forward(String account_forward) {
            this.account_forward = account_forward;
        }

  

        public String getDayOfWeek() {
            return dayOfWeek;
        }

        public void setDayOfWeek(String dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public String getTransDate() {
            return transDate;
        }

        public void setTransDate(String transDate) {
            this.transDate = transDate;
        }

        public String getOrder_external_id() {
            return order_external_id;
        }

        public void setOrder_external_id(String order_external_id) {
            this.order_external_id = order_external_id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ProfiteBean() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(this.amount);
            dest.writeString(this.account_forward);
            dest.writeString(this.dayOfWeek);
            dest.writeString(this.transDate);
            dest.writeString(this.order_external_id);
            dest.writeString(this.type);
            dest.writeString(this.biz_type);
        }

        /**
         * Reads the seven values back in the order writeToParcel wrote them. readDouble must come
         * first to match the leading writeDouble.
         */
        protected ProfiteBean(Parcel in) {
            this.amount = in.readDouble();
            this.account_forward = in.readString();
            this.dayOfWeek = in.readString();
            this.transDate = in.readString();
            this.order_external_id = in.readString();
            this.type = in.readString();
            this.biz_type = in.readString();
        }

        /**
         * The framework uses this when it meets a ProfiteBean in a parcel, including each element
         * of profite read by the outer constructor.
         */
        public static final Creator<ProfiteBean> CREATOR = new Creator<ProfiteBean>() {
            @Override
            public ProfiteBean createFromParcel(Parcel source) {
                return new ProfiteBean(source);
            }

            @Override
            public ProfiteBean[] newArray(int size) {
                return new ProfiteBean[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.maxPage);
        dest.writeInt(this.nextPage);
        dest.writeInt(this.pageSize);
        dest.writeInt(this.currentPage);
        dest.writeInt(this.previousPage);
        dest.writeDouble(this.balanceAll);
        dest.writeDouble(this.balanceAllToday);
        dest.writeDouble(this.current_balance);
        dest.writeInt(this.count);
        // pahlist is written before profite, and the constructor reads them in that order.
        // Swapping either side would try to rebuild each list from the other's elements.
        dest.writeList(this.pahlist);
        dest.writeList(this.profite);
    }

    public MyProfiteListData() {
    }

    protected MyProfiteListData(Parcel in) {
        this.maxPage = in.readInt();
        this.nextPage = in.readInt();
        this.pageSize = in.readInt();
        this.currentPage = in.readInt();
        this.previousPage = in.readInt();
        this.balanceAll = in.readDouble();
        this.balanceAllToday = in.readDouble();
        this.current_balance = in.readDouble();
        this.count = in.readInt();
        // A new ArrayList is created before each readList because readList adds the stored
        // elements into the list it is given. As a result, a list that was null when written comes
        // back as an empty list, not null.
        this.pahlist = new ArrayList<MyProfiteListData.PahlistBean>();
        // The class loader lets readList resolve the nested record classes when it rebuilds
        // elements. profite is read the same way with ProfiteBean's loader.
        in.readList(this.pahlist, MyProfiteListData.PahlistBean.class.getClassLoader());
        this.profite = new ArrayList<MyProfiteListData.ProfiteBean>();
        in.readList(this.profite, ProfiteBean.class.getClassLoader());
    }

    /**
     * Rebuilds the outer object from a parcel through the protected constructor. newArray only
     * allocates an array of the given size filled with null.
     */
    public static final Parcelable.Creator<MyProfiteListData> CREATOR = new Parcelable.Creator<MyProfiteListData>() {
        @Override
        public MyProfiteListData createFromParcel(Parcel source) {
            return new MyProfiteListData(source);
        }

        @Override
        public MyProfiteListData[] newArray(int size) {
            return new MyProfiteListData[size];
        }
    };
}
