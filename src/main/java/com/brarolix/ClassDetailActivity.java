/*
 * Displays the details of one training class named by the "class_id" and "class_name" intent
 * extras and lets a student apply to it. onCreate reads the login type first, because both initUI
 * and the detail request take a student or teacher path from it. loadTrainClassDetail sends an
 * uncached GET to the front or teacher endpoint with a loading dialog showing, and on success
 * parses the JSON body into MyClass and fills the labelled TextViews. The apply button is enabled
 * only when the class reports it is applyable, and it posts the student and class ids. Both
 * requests share mProgressDialog and dismissDialog.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassDetailActivity extends Activity {

    public static final String TAG = ClassDetailActivity.class.getSimpleName();

    /**
     * Taken from the intent in onCreate and sent by both the detail load and the apply request.
     */
    private String mClassId;

    private TextView mOrganizationTv;

    private TextView mSchoolYearTv;

    private TextView mStatusTv;

    private TextView mTermTv;

    private TextView mMajorTv;

    private TextView mDegreeTv;

    private TextView mCourseTimesTv;

    private TextView mClassTimeTv;

    private TextView mTotalFeeTv;

    private TextView mApplyLimitTv;

    private TextView mTimetableInfoTv;

    private TextView mClassDescriptionTv;

    private View mLayoutTeacherView;

    private View mLayoutStudentView;

    private View mLayoutApplyView;

    private Button mApplyNowBtn;

    /**
     * Holds the dialog from the most recent request's onStart; each new request replaces it.
     */
    private Dialog mProgressDialog;

    /**
     * Compared with Config.LOGIN_TYPE_STUDENT to choose the layout and the endpoint.
     */
    private int mLoginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_class_detail);
        // Read before initUI and loadTrainClassDetail, since both branch on it.
        mLoginType = XUser.loginType();
        Intent intent = getIntent();
        mClassId = intent.getStringExtra("class_id");
        String className = intent.getStringExtra("class_name");
        initTitle(className);
        initUI();
        // Started after initUI so that fillUI finds every TextView already bound when the response
        // arrives.
        loadTrainClassDetail(mClassId);
    }

    private void initTitle(String className) {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(className);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ClassDetailActivity.this, SettingActivity.class));
            }
        });
    }

    private void initUI() {
        mLayoutTeacherView = findViewById(R.id.layout_teacher);
        mLayoutStudentView = findViewById(R.id.layout_student);
        mLayoutApplyView = findViewById(R.id.layout_apply);

        mOrganizationTv = (TextView) findViewById(R.id.tv_organization);
        mSchoolYearTv = (TextView) findViewById(R.id.tv_school_year);
        mStatusTv = (TextView) findViewById(R.id.tv_status);
        mTermTv = (TextView) findViewById(R.id.tv_term);
        mMajorTv = (TextView) findViewById(R.id.tv_major);
        mDegreeTv = (TextView) findViewById(R.id.tv_degree);
        mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);
        mClassTimeTv = (TextView) findViewById(R.id.tv_class_time);
        mTotalFeeTv = (TextView) findViewById(R.id.tv_total_fee);
        mApplyLimitTv = (TextView) findViewById(R.id.tv_apply_limit);
        mTimetableInfoTv = (TextView) findViewById(R.id.tv_timetable_info);
        mClassDescriptionTv = (TextView) findViewById(R.id.tv_class_description);

        mApplyNowBtn = (Button) findViewById(R.id.btn_apply_now);

        // Any login other than a student gets the teacher layout
        if (mLoginType != Config.LOGIN_TYPE_STUDENT) {
            mLayoutTeacherView.setVisibility(View.VISIBLE);
            mLayoutStudentView.setVisibility(View.GONE);
            mLayoutApplyView.setVisibility(View.GONE);
        }
    }

    public void gotoStudentHomework(View view){

    }

    public void gotoCourseSource(View view){

    }

    public void gotoMyHomework(View view){

    }

    public void gotoMyCheckin(View view){

    }

    public void gotoClassCommunication(View view){

    }

    public void gotoClassNotification(View view){

    }

    public void gotoClassCheckin(View view){

    }

    /**
     * Takes a View to fit the click-handler signature and hands off to the private applyNow that
     * sends the request.
     */
    public void applyNow(View view){
        applyNow();
    }

    private void loadTrainClassDetail(String classId) {
        // The student endpoint is the default; the teacher branch below replaces the URL.
        String url = Config.getBaseUrl() + "/front/clazzView.do";
        RequestParams params = new RequestParams();
        // Only the student request carries studentId; the teacher request sends just siteId and
        // the class id.
        if (mLoginType == Config.LOGIN_TYPE_STUDENT) {
            params.addQueryStringParameter("siteId", Organization.getSiteId(this));
            params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
            params.addQueryStringParameter("id", classId);
        } else {
            url = Config.getBaseUrl() + "/teacher/clazzView.do";
            params.addQueryStringParameter("siteId", Organization.getSiteId(this));
            params.addQueryStringParameter("id", classId);

        }
        HttpUtils http = new HttpUtils();
        // A cache expiry of 0 keeps xUtils from answering the GET from its cache, so every load
        // goes to the server.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // The dialog is dismissed in both onSuccess and onFailure, so it closes
                        // whichever way the request ends.
                        mProgressDialog = Utils.createAndShowLoadingDialog(ClassDetailActivity.this, true);

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The dialog is dismissed before parsing, so it also closes when parsing
                        // throws.
                        dismissDialog();
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                        try {
                            // A body that is not a JSON object throws JSONException: the views keep
                            // their layout text and a toast tells of the server error. Otherwise Gson
                            // maps the re-serialized text onto MyClass.
                            JSONObject jsonObject = new JSONObject(result);
                            Gson gson = new Gson();
                            // Gson matches JSON keys to MyClass fields by name.
                            MyClass itemMyClass = gson.fromJson(jsonObject.toString(), MyClass.class);
                            fillUI(itemMyClass);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ClassDetailActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dismissDialog();
                        // A failure is only logged: the views keep their layout text and no toast
                        // is shown.
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }


    /**
     * Each label is a caption followed by its value, so a null field appears as "null". For
     * example, totalFees 1200 gives "总费用：1200元", and the class time comes from
     * MyClass.getDateRange.
     */
    private void fillUI(MyClass itemMyClass) throws JSONException {
        mOrganizationTv.setText("区域：" + itemMyClass.area);
        mSchoolYearTv.setText("学年：" + itemMyClass.year);
        mStatusTv.setText("状态：" + itemMyClass.frontStatusName);
        mTermTv.setText("学期：" + itemMyClass.term);
        mMajorTv.setText("专业：" + itemMyClass.spelName);
        mDegreeTv.setText("程度：" + itemMyClass.degree);
        mCourseTimesTv.setText("课次：" + itemMyClass.times);
        mClassTimeTv.setText("开课时间：" + itemMyClass.getDateRange());
        mTotalFeeTv.setText("总费用：" + itemMyClass.totalFees + "元");
        mApplyLimitTv.setText("报名限制：" + itemMyClass.applyLimit);
        mTimetableInfoTv.setText("课表信息：" + itemMyClass.timeable);
        mClassDescriptionTv.setText("班级描述：" + itemMyClass.descript);
        // The button stays enabled only while the server's applyable flag is true.
        mApplyNowBtn.setEnabled(itemMyClass.applyable);
    }

    /**
     * POSTs siteId, studentId and clazzId as query-string parameters; the response is only logged
     * and the screen does not change.
     */
    private void applyNow() {
        String url = Config.getBaseUrl() + "/front/clazzApply.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        params.addQueryStringParameter("clazzId", mClassId);
        HttpUtils http = new HttpUtils();
        // As in the detail load, a cache expiry of 0 sends the request to the server instead of
        // the xUtils cache.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        mProgressDialog = Utils.createAndShowLoadingDialog(ClassDetailActivity.this, true);

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        dismissDialog();
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dismissDialog();
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    private void dismissDialog() {
        // The null check covers a call before any request has started, and isShowing skips a
        // dialog that is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }



}
