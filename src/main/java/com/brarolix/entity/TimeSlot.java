/*
 * A weekly time slot used as an IFilter entry: its code identifies the slot, and its name is what
 * the filter list shows. It is parcelled as those two strings.
 */
package com.brarolix.entity;

import android.os.Parcel;

/**
 * A time slot of the week (the filter's code and name).
 */
public class TimeSlot implements IFilter {

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<TimeSlot> CREATOR = new Creator<TimeSlot>() {
        @Override
        public TimeSlot createFromParcel(Parcel in) {
            // Fields are read in writeToParcel's order, code then name.
            TimeSlot timeSlot = new TimeSlot();
            timeSlot.code = in.readString();
            timeSlot.name = in.readString();
            return timeSlot;
        }

        @Override
        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };
    public String code;
    public String name;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }
}
