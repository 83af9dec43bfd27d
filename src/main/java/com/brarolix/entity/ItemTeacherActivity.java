/*
 * Data holder for one entry in the full activity list: venue, dates, type, sign-up count, creation
 * time and a paging row number.
 */
package com.brarolix.entity;

/**
 * 全部活动
 */
public class ItemTeacherActivity {
    private static final String TAG = ItemTeacherActivity.class.getSimpleName();

    public String RNUM;
    public String id;
    public String siteName;    //举办地点(name)
    public String actName;     //name
    public String endDate;     //结束时间
    public String startDate;   //开始时间
    public String mobType;     //类型
    public String applyNum;    //报名人数
    public String createTime;
    public String domain;
    public String activityName;
}
