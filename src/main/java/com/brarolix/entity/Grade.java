package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 学部阶段
 */
public class Grade implements Parcelable {
    private static final String TAG = Grade.class.getSimpleName();

    /**
     * Same fields and parcel layout as Area, but with no database key and not an IFilter.
     */
    public String srcDevice;
    public String siteId;
    public String tokenId;
    public String id;
    public String resCode;
    public String resType;
    public String resName;
    public String resNameSub;
    public int sortNum;
    public int childNum;
    public String parentId;
    public String remark;
    public int isDeleted;
    public long gmtCreate;
    public String creator;
    public long gmtModify;
    public String modifier;
    public int isDisable;

    /**
     * Read order must match writeToParcel field for field, or later fields come back shifted.
     */
    public static final Creator<Grade> CREATOR = new Creator<Grade>() {
        @Override
        public Grade createFromParcel(Parcel in) {
            Grade area = new Grade();
            area.srcDevice = in.readString();
            area.siteId = in.readString();
            area.tokenId = in.readString();
            area.id = in.readString();
            area.resCode = in.readString();
            area.resType = in.readString();
            area.resName = in.readString();
            area.resNameSub = in.readString();
            area.sortNum = in.readInt();
            area.childNum = in.readInt();
            area.parentId = in.readString();
            area.remark = in.readString();
            area.isDeleted = in.readInt();
            area.gmtCreate = in.readLong();
            area.creator = in.readString();
            area.gmtModify = in.readLong();
            area.modifier = in.readString();
            area.isDisable = in.readInt();
            return area;
        }

        @Override
        public Grade[] newArray(int size) {
            return new Grade[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(srcDevice);
        out.writeString(siteId);
        out.writeString(tokenId);
        out.writeString(id);
        out.writeString(resCode);
        out.writeString(resType);
        out.writeString(resName);
        out.writeString(resNameSub);
        out.writeInt(sortNum);
        out.writeInt(childNum);
        out.writeString(parentId);
        out.writeString(remark);
        out.writeInt(isDeleted);
        out.writeLong(gmtCreate);
        out.writeString(creator);
        out.writeLong(gmtModify);
        out.writeString(modifier);
        out.writeInt(isDisable);
    }
}
