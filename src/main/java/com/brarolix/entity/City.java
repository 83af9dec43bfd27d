/*
 * A city or district entry that is both a database row keyed by its zone code and a Parcelable, so
 * it can travel in Bundles, such as the city list handed to a picker dialog.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

/**
 * 城市/区县（地区列表 zoneList.do 中某省份的下级）
 */
public class City implements Parcelable {

    /**
     * Zone code; the server's key, so the local table takes it as primary key.
     */
    @Id
    @NoAutoIncrement
    public String code;

    public String name;

    public City() {
    }

    /**
     * Reads in the same order that writeToParcel writes, code then name. Changing only one side
     * would swap the two strings.
     */
    protected City(Parcel in) {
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

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
