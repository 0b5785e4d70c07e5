/*
 * Read-only reply of the engine's camera_idcard and camera_card requests: name, cerNo and accNo,
 * plus the code and message inherited from ResponseResult.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:身份证、银行卡照片的识别结果
 */
public class CameraCard extends ResponseResult {
    private String name;
    private String cerNo;
    private String accNo;

    public String getName() {
        return name;
    }

    public String getCerNo() {
        return cerNo;
    }

    public String getAccNo() {
        return accNo;
    }
}
