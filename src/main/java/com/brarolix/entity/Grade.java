/*
 * A school-stage record with the same eighteen fields as Area, parceled the same way but without
 * IFilter or database annotations. writeToParcel and CREATOR move the fields in one fixed order,
 * with strings, ints and longs at matching positions.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 学部阶段
 */
public class Grade implements Parcelable {
    private static final String TAG = Grade.class.getSimpleName();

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
     * Fills an empty Grade in exactly the write order; a field added to the class must be written
     * and read at the same position in both methods, or every later value lands in the wrong field
     * or is read as the wrong type.
     */
    public static final Creator<Grade> CREATOR = new Creator<Grade>() {
        @Override
        public Grade createFromParcel(Parcel in) {
            Grade grade = new Grade();
            grade.srcDevice = in.readString();
            grade.siteId = in.readString();
            grade.tokenId = in.readString();
            grade.id = in.readString();
            grade.resCode = in.readString();
            grade.resType = in.readString();
            grade.resName = in.readString();
            grade.resNameSub = in.readString();
            grade.sortNum = in.readInt();
            grade.childNum = in.readInt();
            grade.parentId = in.readString();
            grade.remark = in.readString();
            grade.isDeleted = in.readInt();
            grade.gmtCreate = in.readLong();
            grade.creator = in.readString();
            grade.gmtModify = in.readLong();
            grade.modifier = in.readString();
            grade.isDisable = in.readInt();
            return grade;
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
        // The flags argument is not used; every field is written on each call.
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
