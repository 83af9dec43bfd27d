package com.brarolix.entity;

public class TeacherComment {
    public String id;        // 成长记录ID
    public String type;      // 点评的类型
    public String studentId; // 被点评人的Id
    public String studentName;// 被点评人的姓名
    public String className; // 班级名称
    public String classId; // 班级Id
    public String author; // 发布人姓名
    public String createTime; // 创建时间
    public String content; //点评内容
    /**
     * point is an int that reads 0 unless set, while RNUM here is a String.
     */
    public int point;
    public String RNUM; //是否被点评过
    public String commentNum; //未读点评数量
}
