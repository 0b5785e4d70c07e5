/*
 * Two strings from a server reply. UpdataInfoActivity treats code "0" as success and otherwise
 * shows error.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:实名认证提交的结果，code 为 "0" 表示成功
 */
public class AuthData {
    private String code;
    private String error;

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
