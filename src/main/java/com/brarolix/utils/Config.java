/*
 * Holds app-wide settings: login-type codes, preference file and key names, image size limits, and
 * the server base URL with the paths appended to it. The base URL is kept in two places, the outer
 * mBaseUrl and the nested XURL.BASE_URL, and both setters write both. initUrl loads it from stored
 * preferences, setBaseUrl replaces it, and request code builds addresses as getBaseUrl() plus an
 * XURL path constant. It also resolves a disk cache folder for temporary images and picks a
 * display title from the stored organization.
 */
package com.brarolix.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.brarolix.R;
import com.brarolix.entity.Organization;

import java.io.File;

public class Config {
    /**
     * XURL declares its own DEBUG of the same name, so Config.DEBUG and Config.XURL.DEBUG are
     * separate fields.
     */
    public static final boolean DEBUG = true;
    private static final String TAG = Config.class.getSimpleName();

    /**
     * Integer codes for the three login roles, meant to be compared with a stored login type.
     */
    public static final int LOGIN_TYPE_STUDENT = 0;
    public static final int LOGIN_TYPE_DEAN = 1;
    public static final int LOGIN_TYPE_TEACHER = 2;

    /**
     * Names of preference files and keys; PREF_URL and KEY_URL are the pair initUrl reads the base
     * URL from.
     */
    public static final String LOGIN_TYPE = "login_type";
    public static final String PREF_ORG = "prefs_org";
    public static final String PREF_LOCATION = "prefs_location";

    public static final String KEY_PROVINCE_NAME = "key_province_name";
    public static final String KEY_CITY_NAME = "key_city_name";

    /**
     * Target width and height in pixels for compressed bitmaps, in portrait orientation.
     */
    public static final int BITMAP_COMPRESS_WIDTH = 480;
    public static final int BITMAP_COMPRESS_HEIGHT = 800;

    /**
     * Fixed identity values grouped under the test prefix; nothing in this class reads them.
     */
    public static final String TEST_ID = "96677B8A0976B510E040007F010062C0";
    public static final String TEST_NAME = "测试用户";
    public static final String TEST_MOBILE = "10000000000";
    public static final String TEST_CARDNO = "000000200001010000";

    public static final String PREF_URL = "pref_url";
    public static final String KEY_URL = "key_url";

    /**
     * Public and mutable; it is null until setBaseUrl or initUrl runs, and Java string
     * concatenation would then turn it into the text "null" before a path.
     */
    public static String mBaseUrl;

    public static File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        // The external cache is used when external storage is mounted or is built into the device;
        // only removable, unmounted storage falls back to internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File file = context.getExternalCacheDir();
            // getExternalCacheDir can return null, and the app's folder on external storage is then used.
            if (file == null) {
                file = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                        + context.getPackageName() + "/tempPicture/");
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            // Both branches reduce to a plain path string so the file name can be joined below in
            // one place.
            cachePath = file.getPath();
        } else {
            File file = context.getCacheDir();
            if (!file.exists()) {
                file.mkdirs();
            }
            cachePath = file.getPath();
        }
        File file = new File(cachePath + File.separator + uniqueName);
        // Creating the parent matters when uniqueName holds subfolders; for "img/a.jpg" this
        // creates the img folder inside the cache path. Only the folder is made, never the file
        // itself.
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        return file;
    }

    public static String getTempImgPath(Context context) {
        // The current time in milliseconds makes the file name, so calls made at different moments
        // get different paths in the same cache folder.
        String picName = System.currentTimeMillis() + ".jpg";
        File file = Config.getDiskCacheDir(context, picName);
        return file.getAbsolutePath();
    }

    public static String getTitle(Context context) {
        String title;
        // Falls back to the app_name string both when no organization is stored and when its name
        // is null or empty.
        if (Organization.get(context) != null) {
            title = Organization.get(context).name;
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.app_name);
            }
        } else {
            title = context.getString(R.string.app_name);
        }
        return title;
    }

    /**
     * Writing both copies keeps getBaseUrl and XURL.BASE_URL in agreement after a runtime change.
     */
    public static void setBaseUrl(String url) {
        mBaseUrl = url;
        XURL.setBaseUrl(mBaseUrl);
    }

    /**
     * Reads the stored base URL with an empty string as the default, logs it, and mirrors it into
     * XURL the same way setBaseUrl does.
     */
    public static void initUrl(Context context) {
        mBaseUrl = (String) SPUtil.getInfo(context, PREF_URL, KEY_URL, "");
        LogUtils.d(TAG, "base url=" + mBaseUrl);
        XURL.setBaseUrl(mBaseUrl);
    }

    public static String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Apart from the three absolute constants at its top, every path here is relative and must be
     * prefixed with the base URL by the caller.
     */
    public final static class XURL {
        public static final boolean DEBUG = true;
        // 默认的baseUrl
        public static final String BASE_URL_2 = "http://api.service-host.example/app";
        /**
         * Unlike the relative paths below, these two hold complete URLs and so do not depend on
         * the configured base.
         */
        public static final String FETCH_ORG_LIST = "http://api.service-host.example/app/common/sysOrgList.do";
        public static final String FETCH_PROVINCE_INFO = "http://api.service-host.example/app/common/zoneList.do";

        /**
         * Takes a copy of mBaseUrl's value when XURL is first initialized; later changes to
         * mBaseUrl reach it only through setBaseUrl.
         */
        public static String BASE_URL = mBaseUrl;

        public static void setBaseUrl(String url) {
            BASE_URL = url;
        }

        // 登录
        public static final String LOGIN = "/student/login.do";
        // 老师登录
        public static final String TEACHER_LOGIN = "/teacher/bspLogin.do";
        // 获取机构信息
        public static final String FETCH_ORG_SETTING = "/common/setting.do";

        // 获取学生信息
        public static final String USER_INFO = "/student/studentView.do";
        // 编辑学生信息
        public static final String EDIT_STUDENT_PROFILE = "/student/editprofile.do";
        // 学生时间表
        public static final String FETCH_STUDENT_TIMETABLE = "/student/schedule.do";
        // 学生通知列表
        public static final String FETCH_NOTIFICATION_LIST = "/student/noticeList.do";
        // 学生通知详情
        public static final String FETCH_NOTIFICATION_DETAIL = "/student/noticeView.do";
        // 获取我的活动及详情
        public static final String FETCH_STUDENT_ACTIVITY = "/student/stuActivityList.do";
        // 老师活动列表
        public static final String FETCH_TEACHER_ACTIVITY = "/teacher/techActivityList.do";
        // 老师时间表
        public static final String FETCH_TEACHER_TIMETABLE = "/teacher/schedule.do";
        // 班级列表
        public static final String FETCH_MY_CLASS_LIST = "/student/clazzList.do";
        // 根据班级id获取详细的班级信息
        public static final String FETCH_MY_CLASS_DETAIL = "/student/clazzView.do";
        // 根据班级状态获取班级列表
        public static final String FETCH_MY_CLASS_CATEGORY = "/student/clazzStatus.do";
        // 获取开班指南
        public static final String FETCH_STUDENT_APPLY_CLASS_LIST = "/front/clazzList.do";
        // 获取开班详情
        public static final String FETCH_STUDENT_APPLY_CLASS_DETAIL = "/front/clazzView.do";
        // 活动列表
        public static final String FETCH_ACTIVITY_LIST = "/portal/activityList.do";
        // 年份信息列表
        public static final String FETCH_YEAR_INFO = "/common/yearList.do";
        // 学期信息列表
        public static final String FETCH_TERM_INFO = "/common/termList.do";
        // 专业列表
        public static final String FETCH_SPECIALTY_INFO = "/common/specialtyList.do";
        // 时间段信息列表
        public static final String FETCH_TIME_SLOT_INFO = "/common/weekList.do";
        // 省市开班信息列表
        public static final String FETCH_AREA_INFO = "/common/areaList.do";
        // 老师班级管理列表
        public static final String FETCH_TEACHER_MANAGEMENT_CLASS_LIST = "/teacher/bspClazzList.do";
        // 老师班级详情
        public static final String FETCH_TEACHER_MANAGEMENT_CLASS_DETAIL = "/teacher/clazzView.do";
        // 获取CLASS notification
        public static final String CLASS_NOTIFICATION_LIST = "/teacher/noticeMainList.do";
        // 获取上传附件列表
        public static final String FETCH_ATTACHMENT_LIST = "/common/pxFilesList.do";
        // 删除附件
        public static final String DELETE_ATTACHMENT = "/common/pxFilesDelete.do";
        // 添加附件
        public static final String FETCH_ADD_ATTACHMENT = "/common/pxFilesAdd.do";
        // 添加班级通知
        public static final String TEACHER_ADD_NOTIFICATION = "/teacher/noticeAdd.do";
        // 班级学员列表
        public static final String FETCH_STUDENT_LIST = "/common/classStudentList.do";
        // 获取班级学员列表
        public static final String FETCH_STUDENT_ROLL_LIST = "/teacher/clazzStudentList.do";
        // 添加老师作业
        public static final String TEACHER_ADD_HOMEWORK = "/teacher/techWorkHandle.do";
        // 老师作业历史
        public static final String TEACHER_HISTORY_HOMEWORK = "/teacher/techWorkList.do";
        // 老师作业详情
        public static final String TEACHER_HOMEWORK_DETAIL = "/teacher/techWorkGet.do";
        // 老师删除作业
        public static final String TEACHER_DELETE_HOMEWORK = "/teacher/techWorkDelete.do";
        // 老师点评单个学员
        public static final String TEACHER_CORRECT_HOMEWORK = "/teacher/techReWorkDiscuss.do";
        // 老师批改作业学生列表
        public static final String TEACHER_CORRECT_HOMEWORK_STUDENT_LIST = "/teacher/techReWorkList.do";
        // 老师批改作业详情
        public static final String TEACHER_CORRECT_HOMEWORK_DETAIL = "/teacher/techReWorkGet.do";
        // 老师添加学员学习情况
        public static final String FETCH_STUDENT_ADD_CHECKIN_LIST = "/teacher/signAdd.do";
        // 老师修改学生学习情况
        public static final String TEACHER_CHECKIN_EDIT = "/teacher/signEdit.do";
        // 老师签到班级学员列表
        public static final String TEACHER_CHECKIN_STUDENT_LIST = "/teacher/signList.do";
        // 老师点评列表
        public static final String TEACHER_COMMENT_LIST = "/teacher/getStuCommentPage.do";
        // 老师班级学员点评列表
        public static final String TEACHER_COMMENT_SINGLE = "/teacher/getStuCommentList.do";
        // 老师点评单一学员
        public static final String TEACHER_COMMENT_SINGLE_DETAIL = "/teacher/getStuComment.do";
        // 老师点评学生
        public static final String CREATE_COMMENT = "/teacher/stuCommentAdd.do";
        /**
         * Edit and delete counterparts to CREATE_COMMENT, both under the teacher path.
         */
        public static final String UPDATE_COMMENT = "/teacher/stuCommentEdit.do";
        public static final String DELETE_COMMENT = "/teacher/delStuComment.do";
        // 学生作业列表
        public static final String STUDENT_MY_HOMEWORK_LIST = "/student/stuWorkList.do";
        // 老师今日学习情况列表
        public static final String TEACHER_CHECKIN_TODAY_LIST = "/teacher/signTodayList.do";
        // 学生每天的签到详情列表
        public static final String FETCH_STUDENT_CHECKIN_DETAIL = "/student/signList.do";
        // 学生学习签到记录列表
        public static final String FETCH_STUDENT_CHECKIN = "/student/signToday.do";
        // 学生学习签到统计记录列表
        public static final String FETCH_STUDENT_CHECKIN_STATISTICS = "/student/signTerm.do";
        // 老师签到学员详情
        public static final String TEACHER_CHECKIN_DETAIL = "/teacher/signStudentList.do";
        // 学生评课
        public static final String STUDENT_EVALUATE_COURSE = "/student/classCommentHandle.do";
        // 学生评课星级和评语
        public static final String STUDENT_LOAD_EVALUATE_COURSE = "/student/classCommentView.do";
        // 学生评论列表
        public static final String STUDENT_MY_COMMENT_LIST = "/student/getClassCommentPage.do";
        // 学生作业详情
        public static final String STUDENT_MY_HOMEWORK_DETAIL = "/student/stuWorkGet.do";
        // 学生交作业
        public static final String STUDENT_HAND_IN_HOMEWORK = "/student/stuReWorkHandle.do";
        // 学生删除作业
        public static final String STUDENT_MY_HOMEWORK_DELETE = "/student/stuReWorkdelete.do";
        // 版本更新
        public static final String CHECK_UPGRADE = "/front/version.do";
        // im
        public static final String FETCH_IM_GROUP = "/im/userGroupList.do";
        /**
         * The im paths sit beside the student and teacher ones and are appended to the same base
         * URL.
         */
        public static final String FETCH_IM_TOKEN = "/im/getToken.do";
        public static final String FETCH_GROUP_MEMBER = "/im/groupUserList.do";
        // app主页Banner
        public static final String GET_BANNER_LIST = "/front/bannerList.do";
        // app主页联系我们
        public static final String CONTACT_US = "/common/areaList.do";
        // 注册
        public static final String REGISTER = "/student/regist.do";
        // 支付宝预支付参数
        public static final String LOAD_PAY_PARAMS = "/alipay/aliprepayjson.do";
        // 学生获取提醒
        public static final String LOAD_REMINDS = "/front/remindList.do";
        // 老师获取提醒
        public static final String LOAD_TEACHER_REMINDS = "/front/remindListForTeacher.do";
        // 年级列表
        public static final String FETCH_GRADE_INFO = "/common/gradeList.do";
        // 培训申请
        public static final String TRAIN_APPLY = "/front/clazzApply.do";
        // 老师修改密码
        public static final String MODIFY_PASSWORD = "/teacher/teachPassSet.do";
    }

}
