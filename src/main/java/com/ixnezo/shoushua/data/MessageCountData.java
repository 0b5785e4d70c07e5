package com.ixnezo.shoushua.data;

/**
 * Description:未读消息数
 */
public class MessageCountData {
    private int total;

    public int getTotal() {
        return total;
    }
}
