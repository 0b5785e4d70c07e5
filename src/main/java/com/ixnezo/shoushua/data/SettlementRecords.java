/*
 * Reply of queryWaterBill1: one page of trades split into currentMonth and otherMonth.
 * OtherMonthBean only extends CurrentMonthBean, and SettlementRow extends it too, so the same
 * fields serve both lists and order_detail's single reply. Either list can be null when the reply
 * leaves it out.
 */
package com.ixnezo.shoushua.data;

import java.util.List;

/**
 * Description:结算记录：本月与以前月份的交易
 */
public class SettlementRecords {
    private List<CurrentMonthBean> currentMonth;
    private List<OtherMonthBean> otherMonth;

    public List<CurrentMonthBean> getCurrentMonth() {
        return currentMonth;
    }

    public List<OtherMonthBean> getOtherMonth() {
        return otherMonth;
    }

    /** 一笔交易 */
    public static class CurrentMonthBean {
        /**
         * Every field is a String, even amt and tradeTime, and each has a setter, so rows can be
         * built or edited by app code as well as parsed.
         */
        private String state;
        private String reason;
        private String amt;
        private String dayOfWeek;
        private String isCurrentMonth;
        private String tradeTime;
        private String type;
        private String order;

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String getAmt() {
            return amt;
        }

        public void setAmt(String amt) {
            this.amt = amt;
        }

        public String getDayOfWeek() {
            return dayOfWeek;
        }

        public void setDayOfWeek(String dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public String getIsCurrentMonth() {
            return isCurrentMonth;
        }

        public void setIsCurrentMonth(String isCurrentMonth) {
            this.isCurrentMonth = isCurrentMonth;
        }

        public String getTradeTime() {
            return tradeTime;
        }

        public void setTradeTime(String tradeTime) {
            this.tradeTime = tradeTime;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }
    }

    /**
     * Adds nothing of its own. It exists as otherMonth's element type, so both lists parse into
     * the same fields.
     */
    public static class OtherMonthBean extends CurrentMonthBean {
    }
}
