/*
 * An administrative-region record usable as a filter choice: IFilter reads resCode as its code and
 * resName as its name. The xUtils database keys rows by id, which is not generated and must come
 * with the data. Parceling writes the eighteen fields in one fixed order and CREATOR reads them
 * back in the same order.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

/**
 * 行政区域
 */
public class Area implements IFilter {

    /**
     * Reads must match writeToParcel field for field and type for type; reading sortNum before
     * resNameSub, for example, would misalign every value after it.
     */
    public static final Creator<Area> CREATOR = new Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel in) {
            Area area = new Area();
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
        public Area[] newArray(int size) {
            return new Area[size];
        }
    };
    public String srcDevice;
    public String siteId;
    public String tokenId;
    /**
     * Primary key with auto-increment turned off, so each Area must carry its own id before it is
     * saved.
     */
    @Id
    @NoAutoIncrement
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

    @Override
    public String getCode() {
        return resCode;
    }

    @Override
    public String getName() {
        return resName;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and numbers, no file descriptors.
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
