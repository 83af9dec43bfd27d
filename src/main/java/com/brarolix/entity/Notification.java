/*
 * A student notification with four String fields. As a Parcelable it can be passed between
 * screens, with the fields written and read in one fixed order.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 学生通知实体类
 */
public class Notification implements Parcelable {
    @SuppressWarnings("unused")
    private static final String TAG = Notification.class.getSimpleName();

    public String id;             //通知id
    public String sendTime;       //发送时间
    public String siteName;       //发送主体名称
    public String content;        //通知详情


    /**
     * No file descriptors are held, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is id, sendTime, siteName, content; the detail screen refetches by id.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(id);
        out.writeString(sendTime);
        out.writeString(siteName);
        out.writeString(content);
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {

            // Built with the default constructor, then filled field by field in writeToParcel's
            // order. Any mismatch would silently move values between the String fields.
            Notification result = new Notification();

            result.id = in.readString();
            result.sendTime = in.readString();
            result.siteName = in.readString();
            result.content = in.readString();

            return result;
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

}
