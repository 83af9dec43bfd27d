package com.brarolix.entity;

/**
 * 提醒事项
 */

public class StuRemind {

    public String remindType;   //提醒类型 ：work 作业，class课程，msg 通知 message 私信 GrowthRecord 成长记录
    // comment 点评 reply 回复 后台生成，不用提交，判断之前的数量和当前数目比较，如果有增多要显示数字
    public String remindNum;

}
