/*
 * Holds one course record from the course interface, mostly as strings, plus two shared key names.
 * beginTime and endTime are epoch milliseconds, and getDateRange turns them into a start-to-end
 * date string.
 */
package com.brarolix.entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 课程接口数据（所需要用到的字段）
public class ItemClass {

    /**
     * Key strings for a course's id and name, kept here so the code that sends them and the code
     * that reads them use the same names.
     */
    public static final String CLASS_ID = "class_id";
    public static final String CLASS_NAME = "class_name";

    private static final String TAG = ItemClass.class.getSimpleName();
    public String id;
    public String deptId;       //学校
    public String name;         //课程名(编号)
    public String gmtCreate;    //创建日期
    public String gmtModify;
    public String creator;
    public String classNo;  //批号 （前个加上 课程名是名字）
    public String appNum;       //报名人数
    public String amount;       //报名人数
    public String signNum;      //签到人数
    public String workNum;      //作业人数
    public String status;       //状态
    public String statusName;   //状态
    public String isNew;        //最新
    public int times;           //课次
    public String applyLimit;   //限报人数
    public String subjectId;    //学科
    public String clazzFees;    //费用表
    public String classFee;     //费用---->classFee
    public String tuitionFee;   //费用(接口)
    public String mtmemberId;   //老师编号

    public String spelId;        //专业科目ID
    public String spelName;      //专业科目名称
    /**
     * Epoch milliseconds read by getDateRange, like endTime; a zero value shows as 1970-01-01 in
     * UTC.
     */
    public long beginTime;       //开课
    public String signLastDate;  //最后签到时间
    public String workLastDate;  //最后作业时间
    public String allFee;        //总收费

    public String degree;        //学历层次
    public int queuingNum;       //排队人数
    public String reward;        //完课发放学分数
    public String roomName;      //班级名称
    public String distStatus;    //课程派发状态
    public int totalFees;        //收费总额
    public String comments;      //评论数数
    public String creatorName;
    public String applyStatus;
    public String useAgeRang;    //年龄范围
    public String attitudes;
    public String abilitys;
    public String classResNum;   //课程资源数
    public String area;          //年级段
    public String minGrade;      //年级段最小值
    public String maxGrade;      //年级段最大值
    public String applyStatusName;
    public String year;
    public String term;
    public String descript;
    public String masterTeacher; //主讲老师
    public String masterTeacherName; //主讲老师
    public String assistTeacher; //辅助老师(名字)

    public String masterTeacherName1;
    public String masterTeacher1;
    public String reserved;      //预留位
    public String reservedAppNum;//预留位报名人数
    public boolean applyable;    //当前课程是否可以报名

    public String modifier;      //修改者ID
    public long endTime;         //结束时间
    public String minAge;        //年龄(最小)
    public String frontStatusName;//状态名称(前台)
    public String maxAge;        //年龄(最大)
    public String effective;     //是否有效
    public String timeables;     ///课程频率列表
    public String randomTotal;   //时间
    public String timeable;      //时间
    public String isRandom;
    public String siteId;        //学校的id（siteId）
    public String tokenId;       //学校的id（tokenId）
    public String msgCode;
    public String reserveUsed;
    public String isDistToNet;   //是否派课
    public String synStatus;     //同步状态
    public String synTime;       //同步时间

    /**
     * 开课与结课日期，格式 yyyy-MM-dd至yyyy-MM-dd
     */
    public String getDateRange() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Formatting uses the default time zone: in UTC a beginTime of 0 and an endTime of
        // 86400000 give 1970-01-01至1970-01-02, while a zone behind UTC shows each date one day
        // earlier.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String beginDate = sdf.format(new Date(beginTime));
        String endDate = sdf.format(new Date(endTime));
        return beginDate + "至" + endDate;
    }
}
