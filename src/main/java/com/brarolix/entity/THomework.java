/*
 * Summarizes one homework item for a class and can be Java-serialized. The counts of comments,
 * completed submissions and students are held as strings, so arithmetic on them needs parsing
 * first.
 */
package com.brarolix.entity;

import java.io.Serializable;

/**
 * 作业
 */
public class THomework implements Serializable {
    public String id;                        //作业id
    public String classId;                   //班级id
    public String title;                     //作业标题
    public String remark;                    //作业备注
    public String className;                 //班级名字
    public String discussNum;                //点评数量
    public String doNum;                     //已做数量
    public String createTime;                //创建时间
    public String allNum;                    //学生数量
}
