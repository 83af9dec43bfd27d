/*
 * Data holder for one sign-in history row: date, credits awarded, sign-ins so far and a paging row
 * number.
 */
package com.brarolix.entity;

/**
 * 签到的历史数据
 */
public class CheckinHistory {
    private static final String TAG = CheckinHistory.class.getSimpleName();

    public String signDate;     //签到时间
    public int totalNum;        //奖励学分
    public int yesNum;          //已签次数
    public String id;
    public int RNUM;
}
