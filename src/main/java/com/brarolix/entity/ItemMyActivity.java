/*
 * Data holder for an activity the user took part in: row number, activity name, school and time of
 * taking part.
 */
package com.brarolix.entity;

/**
 * 我的活动
 */
public class ItemMyActivity {
    private static final String TAG = ItemMyActivity.class.getSimpleName();

    public String RNUM;         //第几条
    public String activityName; //活动名称
    public String siteName;     //参与学校
    public String actName;      //活动名称
    public String takeTime;     //参与时间
}
