/*
 * Exposes a school year as a filter choice, with code as its code and year as its name.
 * writeToParcel writes code then year, and CREATOR reads them back in the same order, so a change
 * to one side must be made on the other too.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SchoolYear implements IFilter {

    public String code;
    public String year;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return year;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(code);
        out.writeString(year);
    }

    public static final Parcelable.Creator<SchoolYear> CREATOR = new Parcelable.Creator<SchoolYear>() {
        @Override
        public SchoolYear createFromParcel(Parcel in) {
            SchoolYear result = new SchoolYear();

            result.code = in.readString();
            result.year = in.readString();

            return result;
        }

        @Override
        public SchoolYear[] newArray(int size) {
            return new SchoolYear[size];
        }
    };

}
