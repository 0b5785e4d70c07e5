/*
 * Reply of weChatFacePay, aliFacePay, creditRepayment and nocard_pay, made Parcelable so it can be
 * passed between Android components. It extends ResponseResult's parcel layout: the parent's
 * resultCode and message are written and read first, then errorMsg, orderNo and codeUrl in that
 * order.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:微信、支付宝下单的结果：订单号与付款二维码的内容
 */
public class FacePayData extends ResponseResult implements Parcelable {
    private String errorMsg;
    private String orderNo;
    private String codeUrl;

    /**
     * Must read in exactly the order writeToParcel writes, and super(in) has to come first because
     * the parent's two values lead the parcel.
     */
    protected FacePayData(Parcel in) {
        super(in);
        errorMsg = in.readString();
        orderNo = in.readString();
        codeUrl = in.readString();
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getCodeUrl() {
        return codeUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(errorMsg);
        dest.writeString(orderNo);
        dest.writeString(codeUrl);
    }

    public static final Parcelable.Creator<FacePayData> CREATOR = new Parcelable.Creator<FacePayData>() {
        @Override
        public FacePayData createFromParcel(Parcel source) {
            return new FacePayData(source);
        }

        @Override
        public FacePayData[] newArray(int size) {
            return new FacePayData[size];
        }
    };
}
