package com.ixnezo.shoushua.data;

/**
 * Description:结算记录列表的一行
 */
public class SettlementRow extends SettlementRecords.CurrentMonthBean {
}
