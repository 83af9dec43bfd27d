/*
 * Lets a teacher grade one student's submitted homework with a star rating and a written comment,
 * then posts the grade to the server. onCreate reads the submission id, student name, homework,
 * class, and any earlier point and comment from the launching Intent. initUI shows them and
 * pre-fills the rating bar and text box. commit reads the rating and text back, and createComment
 * sends them. On a positive server answer the screen returns RESULT_OK and closes, which tells the
 * caller that a correction was saved.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.Dean;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.THomework;
import com.brarolix.utils.Config;
import com.brarolix.utils.DateUtil;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 改作业页面
 * </p>
 */
public class TeacherCorrectHomeworkActivity extends Activity {

    public static final String TAG = TeacherCorrectHomeworkActivity.class
            .getSimpleName();

    public static final int MODE_CREATE = 100;

    public static final int MODE_EDIT = 101;

    private Dialog mProgressDialog;

    private View mCreateLayout;

    private View mEditLayout;

    private TextView mTitleTv;

    private TextView mCourseNameTv;

    private TextView mCourseTimesTv;

    private TextView mDateTv;

    // 作业标题
    private TextView mHomeworkTitleTv;

    // 学生名字
    private TextView mStudentNameTv;

    private RatingBar mPointRb;

    private EditText mContentEt;

    private ToastHelper mToastHelper;

    /**
     * Id of the student's submission, sent as reWorkId in the POST so the server knows which
     * submission is graded.
     */
    private String mReHomeworkId;

    private String mStudentName;

    private THomework mTHomework;

    private MyClass mMyClass;

    /**
     * Earlier comment and point from the detail screen, used only to pre-fill the form.
     */
    private String mDiscussContent;

    private int mPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_correct_homework);

        Intent intent = getIntent();
        mReHomeworkId = intent
                .getStringExtra("re_homework_id");
        mStudentName = intent.getStringExtra("student_name");
        // The homework and my_class extras must be present: initUI dereferences both and would
        // throw NullPointerException without them.
        mTHomework = (THomework) intent
                .getSerializableExtra("homework");
        mMyClass = (MyClass) intent.getSerializableExtra("my_class");
        mDiscussContent = intent.getStringExtra("discuss_content");
        // A missing point extra defaults to 0, leaving the rating bar empty.
        mPoint = intent.getIntExtra("point", 0);

        initTitle();
        initUI();
        // Created after initUI, which works because it is used only inside request callbacks.
        mToastHelper = new ToastHelper(this);
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mTitleTv.setText("改作业");

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TeacherCorrectHomeworkActivity.this.finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(TeacherCorrectHomeworkActivity.this,
                        SettingActivity.class));
            }
        });
    }

    private void initUI() {
        mCourseNameTv = (TextView) findViewById(R.id.tv_course_name);
        mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);

        mDateTv = (TextView) findViewById(R.id.tv_date);

        mCourseNameTv.setText("课程：" + mMyClass.name);
        mCourseTimesTv.setText("课次：" + mMyClass.times);
        // The date shown is today's date on the device, formatted as year, month and day separated
        // by dots, not a date from the homework.
        mDateTv.setText("日期：" + DateUtil.getFormattedNowDate("yyyy.MM.dd"));

        mHomeworkTitleTv = (TextView) findViewById(R.id.tv_homework_title);
        mStudentNameTv = (TextView) findViewById(R.id.tv_student_name);
        mPointRb = (RatingBar) findViewById(R.id.rb_point_value);
        mContentEt = (EditText) findViewById(R.id.et_comment_content);

        // 填充UI
        mPointRb.setRating(mPoint);
        // TextView.setText treats a null comment as empty, so a first correction starts with a
        // blank box.
        mContentEt.setText(mDiscussContent);
        mHomeworkTitleTv.setText(mTHomework.title);
        mStudentNameTv.setText(mStudentName);
    }

    /**
     * Takes a View so it can serve as a click handler. The rating is cast to int, so a half-star
     * rating of 3.5 is sent as 3.
     */
    public void commit(View view) {
        int point = (int) mPointRb.getRating();
        String content = mContentEt.getText().toString();
        LogUtils.d(TAG, "point=" + point + " content=" + content);
        createComment(point, content);
    }

    private void createComment(int point, String content) {
        String url = Config.getBaseUrl() + "/teacher/techReWorkDiscuss.do";
        RequestParams params = new RequestParams();
        // The form-encoded content type with a UTF-8 charset sends the Chinese comment text as
        // UTF-8 body parameters.
        params.setHeader("Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");

        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("reWorkId", mReHomeworkId);
        // Form parameters are strings, so the int point is joined with an empty string: 4 becomes
        // "4".
        params.addBodyParameter("point", point + "");
        params.addBodyParameter("content", content);

        HttpUtils http = new HttpUtils();
        // Cache expiry 0 stops xUtils from reusing a cached response for this request.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        mProgressDialog = Utils
                                .createAndShowLoadingDialog(
                                        TeacherCorrectHomeworkActivity.this,
                                        true);
                    }

                    @Override
                    public void onLoading(long total, long current,
                            boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        dismissDialog();
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result =  " + result);

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A body carrying result=true counts as saved. When result is absent,
                            // the server's msg is shown instead, with a default text when msg is
                            // missing or empty.
                            if (jsonObject.has("result")) {
                                boolean success = jsonObject
                                        .getBoolean("result");
                                if (success) {
                                    mToastHelper.showToast("批改成功！");
                                    // Setting RESULT_OK before finish tells the detail screen,
                                    // which started this one for a result, that it can close too.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            } else {
                                String msg = jsonObject.optString("msg");
                                if (TextUtils.isEmpty(msg)) {
                                    msg = "批改失败！";
                                }
                                mToastHelper.showToast(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Failure closes the dialog and logs the message. The form stays open with
                        // the teacher's input.
                        dismissDialog();
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    /**
     * The null check covers a callback arriving before onStart created a dialog. isShowing avoids
     * a second dismiss.
     */
    private void dismissDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

}
