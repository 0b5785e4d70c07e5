/*
 * Four strings from a server reply, getters only. Which of resultMsg and code_url matters depends
 * on the request.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:版本更新（resultMsg 为安装包地址）与收款码（code_url）的结果，resultCode 为 "0" 表示成功
 */
public class AppBean {
    private String resultCode;
    private String resultMsg;
    private String errorMsg;
    private String code_url;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getCode_url() {
        return code_url;
    }
}
