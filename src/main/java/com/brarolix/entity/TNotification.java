/*
 * Carries one notification's text, RNUM, send time and sender name, and can be passed in a Parcel.
 * writeToParcel writes string, int, string, string in that sequence, and CREATOR must read the
 * same sequence, or the fields shift. The two static strings are shared keys that this class does
 * not read itself.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通知实体类
 */
public class TNotification implements Parcelable {
    public static final String NOTIFICATION = "t_notification";
    public static final String NOTIFICATION_ID = "t_notification_id";
    @SuppressWarnings("unused")
    private static final String TAG = TNotification.class.getSimpleName();

    public String content;        //通知详情
    public int RNUM;      //查看通知标识
    public String sendTime;        //发送时间
    public String siteName;        //发送主体名称


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(content);
        // RNUM is the only int and travels second; readInt in createFromParcel must stay in the
        // same position.
        out.writeInt(RNUM);
        out.writeString(sendTime);
        out.writeString(siteName);
    }

    public static final Creator<TNotification> CREATOR = new Creator<TNotification>() {
        @Override
        public TNotification createFromParcel(Parcel in) {

            // Built with the no-argument constructor and filled field by field, in write order.
            TNotification result = new TNotification();

            result.content = in.readString();
            result.RNUM = in.readInt();
            result.sendTime = in.readString();
            result.siteName = in.readString();

            return result;
        }

        @Override
        public TNotification[] newArray(int size) {
            return new TNotification[size];
        }
    };

}
