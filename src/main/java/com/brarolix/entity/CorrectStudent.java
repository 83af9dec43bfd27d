/*
 * A homework-correction notice for one student. Two entries count as equal when both id and
 * studentName match, nulls included, whatever their point or times.
 */
package com.brarolix.entity;

/**
 * 作业纠错通知
 */
public class CorrectStudent {
    public String id;
    public int point;             //分数
    public String studentName;    //姓名
    public String createTime;     //时间(毫秒)
    public String discussTime;    //时间(分秒)
    public int RNUM;              //第几页（分页用）

    /**
     * Score and times are left out, so two notices with id 5 and the same student name but
     * different points are equal and collapse to one entry in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CorrectStudent that = (CorrectStudent) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return !(studentName != null ? !studentName.equals(that.studentName) : that.studentName != null);

    }

    /**
     * Mirrors equals: 31 times the id hash plus the name hash, with null counting as 0, so equal
     * objects always hash alike.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (studentName != null ? studentName.hashCode() : 0);
        return result;
    }
}
