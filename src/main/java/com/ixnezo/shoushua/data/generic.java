package com.ixnezo.shoushua.data;

import java.util.ArrayList;

/**
 * Description:结算记录列表的一组（"本月"/"历史"）
 */
public class generic {
    private String yue;
    private ArrayList<common> c;

    public String getYue() {
        return yue;
    }

    public void setYue(String yue) {
        this.yue = yue;
    }

    public ArrayList<common> getC() {
        return c;
    }

    public void setC(ArrayList<common> c) {
        this.c = c;
    }
}
