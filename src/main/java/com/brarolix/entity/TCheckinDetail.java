package com.brarolix.entity;

public class TCheckinDetail {
    private static final String TAG = TCheckinDetail.class.getSimpleName();
    public String signDate;            //老师开始考勤的时间
    public String studentId;         //学生ID
    public String studentName;       //学生姓名
    public String takeDate;          //老师考勤时间
    public String statusName;        //考勤状态


    @Override
    public int hashCode() {
        // Equal records share their studentId, so the hash follows it alone.
        return (studentId == null) ? 0 : studentId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        // instanceof already rejects null here.
        if (obj == null || !(obj instanceof TCheckinDetail)) {
            return false;
        }

        TCheckinDetail detail = (TCheckinDetail) obj;

        // Equal by studentId alone; this instance's studentId must be non-null or this line
        // throws.
        return studentId.equals(detail.studentId);
    }

}
