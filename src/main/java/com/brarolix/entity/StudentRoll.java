/*
 * Holds one attendance entry: a student's name, id and phone.
 */
package com.brarolix.entity;

public class StudentRoll {
    public String studentName;  // 考勤学生名字
    public String studentId;
    public String studentPhone;
}
