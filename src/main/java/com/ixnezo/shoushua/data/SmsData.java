/*
 * Immutable contact: name and phone are final, set once by the constructor, with no check for
 * null.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:通讯录联系人
 */
public class SmsData {
    private final String name;
    private final String phone;

    public SmsData(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
