/*
 * Holds one comment on a student in a class as public fields, with point and RNUM kept as ints
 * rather than strings.
 */
package com.brarolix.entity;

/**
 * 我的点评(成长记录)
 */
public class MyComment {

    public String id;
    public String type;    //点评周期 week, month, semester
    public String studentId;
    public String studentName;
    public String className;
    public String classId;
    public String author;  //点评人
    public String createTime;
    public String content;
    public int point;
    public int RNUM;
}
