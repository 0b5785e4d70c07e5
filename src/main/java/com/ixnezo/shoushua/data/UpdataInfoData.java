/*
 * Plain reply holder. Its resultCode is a String matched against "0000", unlike ResponseResult's
 * Integer and NetResult's "00".
 */
package com.ixnezo.shoushua.data;

/**
 * Description:固定收款码的结果，resultCode 为 "0000" 表示成功
 */
public class UpdataInfoData {
    private String resultCode;
    private String procSn;
    private String errorMsg;

    public String getResultCode() {
        return resultCode;
    }

    public String getProcSn() {
        return procSn;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
