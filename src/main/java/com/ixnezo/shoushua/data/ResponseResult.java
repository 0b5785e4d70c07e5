/*
 * Base reply holding a code and a message, which other replies extend; it is Parcelable so
 * subclasses can chain their own fields after it. resultCode is an Integer and stays null when a
 * reply lacks it, so test it with Integer.valueOf(0).equals, as onReply does, rather than by
 * unboxing.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:服务器返回的结果，resultCode 为 0 表示成功
 */
public class ResponseResult implements Parcelable {
    private Integer resultCode;
    private String message;

    public ResponseResult() {
    }

    protected ResponseResult(Parcel in) {
        // readValue pairs with the writeValue in writeToParcel, which records a type tag, so a
        // null code survives the round trip.
        resultCode = (Integer) in.readValue(Integer.class.getClassLoader());
        message = in.readString();
    }

    public static final Creator<ResponseResult> CREATOR = new Creator<ResponseResult>() {
        @Override
        public ResponseResult createFromParcel(Parcel in) {
            return new ResponseResult(in);
        }

        @Override
        public ResponseResult[] newArray(int size) {
            return new ResponseResult[size];
        }
    };

    public Integer getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(resultCode);
        dest.writeString(message);
    }
}
