/*
 * Plain holder with getters only; its resultCode is a String, unlike ResponseResult's Integer, and
 * it does not extend ResponseResult.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:信用卡账单查询：发往银行的短信号码与内容
 */
public class CreditQueryBillData {
    private String resultCode;
    private String phone;
    private String content;

    public String getResultCode() {
        return resultCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getContent() {
        return content;
    }
}
