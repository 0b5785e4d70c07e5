/*
 * Reply of messagecount. total counts only unread messages, not the size of list, so it can be
 * smaller than the list.
 */
package com.ixnezo.shoushua.data;

import java.util.ArrayList;

/**
 * Description:未读消息数，和消息列表（新的在前）
 */
public class MessageCountData {
    private int total;
    private ArrayList<HomeMessageData> list;

    public int getTotal() {
        return total;
    }

    public ArrayList<HomeMessageData> getList() {
        return list;
    }
}
