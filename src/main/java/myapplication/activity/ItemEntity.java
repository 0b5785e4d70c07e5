/*
 * A two-string share-text record that is carried between Android components as a Parcelable; the
 * only way shown to fill it is by reading a Parcel.
 */
package myapplication.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One share text of the share-text list (apiId 87): the text to pass on and when it was written.
 */
public class ItemEntity implements Parcelable {

    private String content;
    private String createTime;

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    protected ItemEntity(Parcel in) {
        content = in.readString();
        createTime = in.readString();
    }

    /**
     * content is written first, then createTime, and the Parcel constructor must read them in the
     * same order or the two fields swap.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds parcelled items through this static CREATOR.
     */
    public static final Creator<ItemEntity> CREATOR = new Creator<ItemEntity>() {
        @Override
        public ItemEntity createFromParcel(Parcel in) {
            return new ItemEntity(in);
        }

        @Override
        public ItemEntity[] newArray(int size) {
            return new ItemEntity[size];
        }
    };
}
