/*
 * Holds one timetable entry for a class as strings; dates such as 2015-03-01 and the year arrive
 * as text and must be parsed before any date arithmetic.
 */
package com.brarolix.entity;

public class Timetable {
    public String clazzName;    // 宝宝集训高年级第1期
    public String degree;    // 3
    public String term;    // 3
    public String year;    // 2014
    public String spelName;    // 宝宝集训高年级
    public String endTime;    // 2015-03-31
    public String beginTime;    // 2015-03-01
    public String clazzId;
    public String timeable;
}
