/*
 * A course category made of a code and a name that can be passed between components as a
 * Parcelable.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 课程大类
 */
public class ClassCategory implements Parcelable {

    public String code;
    public String name;

    public ClassCategory() {
    }

    public ClassCategory(String _code, String _name) {
        code = _code;
        name = _name;
    }

    /**
     * Builds through the no-argument constructor and reads code then name, the order writeToParcel
     * writes them; swapping either side swaps the two values.
     */
    public static final Creator<ClassCategory> CREATOR = new Creator<ClassCategory>() {
        @Override
        public ClassCategory createFromParcel(Parcel in) {
            ClassCategory category = new ClassCategory();
            category.code = in.readString();
            category.name = in.readString();
            return category;
        }

        @Override
        public ClassCategory[] newArray(int size) {
            return new ClassCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(code);
        out.writeString(name);
    }
}
