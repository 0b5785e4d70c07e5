/*
 * One message of the list MessageCountData carries, made Parcelable so a single message can be
 * handed to another screen. The six strings cross the Parcel in the fixed order title, content,
 * createTime, type, id, state, and the constructor and writeToParcel must keep that order in step.
 */
package com.ixnezo.shoushua.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:消息（type "1".."8"；state "0" 未读，"1" 已读）
 */
public class HomeMessageData implements Parcelable {
    private String title;
    private String content;
    private String createTime;
    private String type;
    private String id;
    private String state;

    /**
     * Reads in the same order writeToParcel wrote. All six fields are strings, so swapping two
     * lines would not fail; it would quietly move values into the wrong fields.
     */
    protected HomeMessageData(Parcel in) {
        title = in.readString();
        content = in.readString();
        createTime = in.readString();
        type = in.readString();
        id = in.readString();
        state = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(createTime);
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(state);
    }

    /**
     * Android finds this static field by name when it rebuilds a HomeMessageData from a Parcel.
     */
    public static final Parcelable.Creator<HomeMessageData> CREATOR = new Parcelable.Creator<HomeMessageData>() {
        @Override
        public HomeMessageData createFromParcel(Parcel source) {
            return new HomeMessageData(source);
        }

        @Override
        public HomeMessageData[] newArray(int size) {
            return new HomeMessageData[size];
        }
    };
}
