/*
 * Reply of fuwu. The two dates and role stay strings as sent, profiteToday is a double and the two
 * counts are ints; nothing here parses or validates them.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:“我的”页的概况
 */
public class MoreInfo {
    private String recommDate;
    private String newsDate;
    private double profiteToday;
    private int myCustomerToday;
    private int redBagNum;
    private String role;

    public String getRecommDate() {
        return recommDate;
    }

    public String getNewsDate() {
        return newsDate;
    }

    public double getProfiteToday() {
        return profiteToday;
    }

    public int getMyCustomerToday() {
        return myCustomerToday;
    }

    public int getRedBagNum() {
        return redBagNum;
    }

    public String getRole() {
        return role;
    }
}
