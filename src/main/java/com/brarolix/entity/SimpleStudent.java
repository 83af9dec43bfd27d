/*
 * Pairs a student id with a name for homework screens and can be passed in a Parcel. equals
 * compares both fields null-safely, and hashCode combines the same two fields, so equal objects
 * always hash alike. The Parcel holds studentId then studentName, read back in that order.
 */
package com.brarolix.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 简单学生信息 学生作业使用
 */
public class SimpleStudent implements Parcelable {
    public String studentId; //学生id
    public String studentName; //学生名字

    @Override
    public boolean equals(Object o) {
        // The same reference skips all field checks and reaches the final return true.
        if (this != o) {
            // getClass comparison means a subclass instance is never equal to a plain
            // SimpleStudent.
            if (o == null || getClass() != o.getClass()) return false;

            SimpleStudent that = (SimpleStudent) o;

            if (studentId != null ? !studentId.equals(that.studentId) : that.studentId != null)
                return false;
            return !(studentName != null ? !studentName.equals(that.studentName) : that.studentName != null);

        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = studentId != null ? studentId.hashCode() : 0;
        // Yields 31 * hash(studentId) + hash(studentName), with a null field counting as 0; two
        // null fields give 0.
        result = 31 * result + (studentName != null ? studentName.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.studentId);
        dest.writeString(this.studentName);
    }

    public static final Creator<SimpleStudent> CREATOR = new Creator<SimpleStudent>() {
        public SimpleStudent createFromParcel(Parcel source) {
            // Reads the fields in the order writeToParcel wrote them.
            SimpleStudent simpleStudent = new SimpleStudent();
            simpleStudent.studentId = source.readString();
            simpleStudent.studentName = source.readString();
            return simpleStudent;
        }

        public SimpleStudent[] newArray(int size) {
            return new SimpleStudent[size];
        }
    };
}
