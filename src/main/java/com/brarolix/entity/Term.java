/*
 * Describes one term resource, stored through DbUtils with id as its primary key and offered as a
 * filter choice through IFilter. For filtering, getCode returns resCode and getName returns
 * resName, not id. All eighteen string fields go into the Parcel in declaration order, and CREATOR
 * reads them back in exactly that order. A field added to the class has to be written and read at
 * the same position on both sides.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

public class Term implements IFilter {

    public String srcDevice;
    public String siteId;
    public String tokenId;

    /**
     * The database does not generate this key, so id must be set before a Term is saved.
     */
    @Id
    @NoAutoIncrement
    public String id;

    public String resCode;

    public String resType;

    public String resName;

    public String resNameSub;

    public String sortNum;

    public String childNum;

    public String parentId;

    public String remark;

    public String isDeleted;

    public String gmtCreate;

    public String creator;

    public String gmtModify;

    public String modifier;

    public String isDisable;

    @Override
    public String getCode() {
        // Filters match on resCode rather than on the database id.
        return resCode;
    }

    @Override
    public String getName() {
        return resName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The write order here, srcDevice through isDisable, is the order createFromParcel relies
        // on; reordering one side alone shifts every later field.
        out.writeString(srcDevice);
        out.writeString(siteId);
        out.writeString(tokenId);
        out.writeString(id);
        out.writeString(resCode);
        out.writeString(resType);
        out.writeString(resName);
        out.writeString(resNameSub);
        out.writeString(sortNum);
        out.writeString(childNum);
        out.writeString(parentId);
        out.writeString(remark);
        out.writeString(isDeleted);
        out.writeString(gmtCreate);
        out.writeString(creator);
        out.writeString(gmtModify);
        out.writeString(modifier);
        out.writeString(isDisable);
    }

    public static final Parcelable.Creator<Term> CREATOR = new Parcelable.Creator<Term>() {
        @Override
        public Term createFromParcel(Parcel in) {
            // Each readString below takes the next value written, so the assignment order matches
            // writeToParcel exactly.
            Term term = new Term();

            term.srcDevice = in.readString();
            term.siteId = in.readString();
            term.tokenId = in.readString();
            term.id = in.readString();
            term.resCode = in.readString();
            term.resType = in.readString();
            term.resName = in.readString();
            term.resNameSub = in.readString();
            term.sortNum = in.readString();
            term.childNum = in.readString();
            term.parentId = in.readString();
            term.remark = in.readString();
            term.isDeleted = in.readString();
            term.gmtCreate = in.readString();
            term.creator = in.readString();
            term.gmtModify = in.readString();
            term.modifier = in.readString();
            term.isDisable = in.readString();

            return term;
        }

        @Override
        public Term[] newArray(int size) {
            return new Term[size];
        }
    };
}
