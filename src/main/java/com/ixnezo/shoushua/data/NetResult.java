/*
 * Reply of merchatCollection and merchatCollection_jingwai. Unlike ResponseResult's Integer, its
 * resultCode is a String, so success is equals("00"), not the number 0.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:刷卡收款的结果，resultCode 为 "00" 表示成功，cankaohao 为参考号
 */
public class NetResult {
    private String resultCode;
    private String message;
    private String cankaohao;

    public String getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public String getCankaohao() {
        return cankaohao;
    }
}
