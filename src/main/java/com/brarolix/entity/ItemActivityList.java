/*
 * Data holder for one industry-activity list entry: name, venue, start and end dates, type and a
 * link to open.
 */
package com.brarolix.entity;

/**
 * 行业活动（列表界面）
 */
public class ItemActivityList {
    private static final String TAG = ItemActivityList.class.getSimpleName();

    public String id;
    public String siteName;    //举办地点
    public String actName;     //name
    public String endDate;     //结束时间
    public String goUrl;       //跳转地址
    public String startDate;   //开始时间
    public String mobtype;     //类型
    public String domain;
    public String activityName;
}
