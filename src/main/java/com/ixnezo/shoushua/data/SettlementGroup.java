/*
 * Mutable holder for one list section: the label yue and its SettlementRow items, both filled
 * through setters. rows stays null until setRows is called.
 */
package com.ixnezo.shoushua.data;

import java.util.ArrayList;

/**
 * Description:结算记录列表的一组（"本月"/"历史"）
 */
public class SettlementGroup {
    private String yue;
    private ArrayList<SettlementRow> rows;

    public String getYue() {
        return yue;
    }

    public void setYue(String yue) {
        this.yue = yue;
    }

    public ArrayList<SettlementRow> getRows() {
        return rows;
    }

    public void setRows(ArrayList<SettlementRow> rows) {
        this.rows = rows;
    }
}
