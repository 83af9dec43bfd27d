/*
 * Holds one entry of a student's homework list as public strings, with RNUM kept as text.
 */
package com.brarolix.entity;

// 学生回家作业列表
public class SHomework {

    public String statusName;  // "老师已查阅"
    public String createTime;    // "11-18 22:07"
    public String title;    // 第2次作业（1）
    public String className;  // 线下老师A
    public String teacherId;
    public String id;
    public String RNUM;    // 1
    public String reWorkId;
}
