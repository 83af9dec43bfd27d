/*
 * A province entry that is both a database row keyed by its zone code and a Parcelable, so it can
 * travel in Bundles, such as the province list handed to the province picker.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

/**
 * 省份（地区列表 zoneList.do 中 parentCode 为 0 的一级）
 */
public class Province implements Parcelable {

    /**
     * Zone code; the server's key, so the local table takes it as primary key.
     */
    @Id
    @NoAutoIncrement
    public String code;

    public String name;

    public Province() {
    }

    /**
     * Reads code then name, the order writeToParcel writes them; the two must change together.
     */
    protected Province(Parcel in) {
        code = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<Province> CREATOR = new Creator<Province>() {
        @Override
        public Province createFromParcel(Parcel in) {
            return new Province(in);
        }

        @Override
        public Province[] newArray(int size) {
            return new Province[size];
        }
    };
}
