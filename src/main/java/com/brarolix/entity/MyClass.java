/*
 * Carries one class (course) record as public fields, mostly strings plus the applyable and
 * payable flags, and it can be Java-serialized whole. Identity rests on id alone: equals and
 * hashCode both ignore every other field, so sets and maps keep one entry per id. getDateRange is
 * the only derived value and joins the two boundary times for display. The three static strings
 * are plain keys exposed for other code to share.
 */
package com.brarolix.entity;

import java.io.Serializable;

public class MyClass implements Serializable {
    /**
     * Public constant keys; nothing in this class reads them.
     */
    public final static String CLASS_NAME = "class_name";
    public final static String CLASS_ID = "class_id";
    public final static String APPLY_ID = "apply_id";
    @SuppressWarnings("unused")
    private static final String TAG = MyClass.class.getSimpleName();
    /**
     * Booleans default to false when the source data leaves them unset.
     */
    public boolean applyable;
    public boolean payable;
    public String masterTeacherName;
    public String masterTeacherName1;
    public String statusName;
    public String clazzFees;
    public String abilitys;
    public String year;
    public String spelId;
    public String gmtModify;
    public String applyStatus;
    public String modifier;
    public String synStatus;
    public String appNum;
    public String classFee;
    public String name;
    public String classResNum;
    public String id;
    public String gmtCreate;
    public String subjectId;
    public String maxGrade;
    public String minGrade;
    public String siteId;
    public String beginTime;
    public String descript;
    public String endTime;

    public String masterTeacher1;
    public String timeables;
    public String isDistToNet;
    public String amount;
    public String payNum;
    public String totalFees;
    public String creator;
    public String minAge;

    public String tokenId;
    public String applyId;
    public String timeable;
    public String allFee;
    public String status;
    public String spelName;

    public String deadDate;
    public String applyLimit;
    public String roomName;
    public String classNo;
    public String applyStatusName;
    public String signNum;
    public String masterTeacher;
    public String netApplyNum;

    public String deptId;
    public String mtmemberId;
    public String comments;
    // (useAgeRang): 4,20
    public String useAgeRang;
    public String effective;

    public String tuitionFee;
    public String maxAge;

    public String area;
    public String degree;

    public String synTime;

    public String reward;
    public String assistTeacher;
    public String term;
    // 上课日期格式：周一 周三 周六
    // 上课时段格式：8:00—10:00
    // 班级排课格式：(上课周期 上课时段):2季度 周六 8:00—10:00
    public String times;

    // 上课日期格式：周一 周三 周六
    public String classDate;

    public String randomTotal;
    public String frontStatusName;
    public String distStatus;
    public String signLastDate;
    public String reservedAppNum;
    public String reserveNo;

    public String workLastDate;
    public String isRandom;
    public String workNum;
    public String creatorName;
    public String queuingNum;
    public String isNew;
    public String reserved;
    public String reserveUsed;
    public String attitudes;

    /**
     * Hash of id alone, as equals compares id alone; a null id gives 0.
     */
    @Override
    public int hashCode() {

        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        // Any MyClass, including a subclass, gets past this check, and from then on only the ids
        // decide equality.
        if (obj == null || !(obj instanceof MyClass)) {
            return false;
        }

        MyClass info = (MyClass) obj;

        // Two records with the same id are equal even when every other field differs, which
        // matches hashCode hashing id alone.
        return id.equals(info.id);
    }

    /**
     * 获取课程的上课起止时间
     */
    public String getDateRange() {
        // Plain concatenation, so beginTime "2015-03-01" and endTime "2015-03-31" give
        // "2015-03-01至2015-03-31"; a null field appears as the text "null".
        return beginTime + "至" + endTime;
    }

}
