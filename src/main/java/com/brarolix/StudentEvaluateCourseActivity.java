/*
 * Shows one student's evaluation of a class and lets the student submit a new one. onCreate takes
 * the class id and name from the launching Intent and fills in the course name and today's date.
 * loadEvaluate then fetches any saved evaluation and overwrites the date, star rating and text
 * with it. commit reads the current rating and text and hands them to createEvaluate, which posts
 * them; when the server answers with a true "result", it returns RESULT_OK to the caller and
 * closes. Both requests share mProgressDialog: each shows a loading dialog in onStart, and
 * dismissDialog closes it when a response or a failure arrives.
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
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.DateUtil;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentEvaluateCourseActivity extends Activity {

    public static final String TAG = StudentEvaluateCourseActivity.class.getSimpleName();

    /** 进入页面的模式，创建还是编辑 */
    public static final String OPERATION_MODE = "operation_mode";

    public static final int MODE_CREATE = 100;
    public static final int MODE_EDIT = 101;

    private TextView mTitleTv;
    private ToastHelper mToastHelper;
    private Dialog mProgressDialog;

    private View mContentLayout;
    private View mCreateLayout;

    private TextView mCourseNameTv;
    private TextView mDateTv;
    private RatingBar mPointRb;
    private EditText mContentEt;

    /**
     * Taken from the "class_id" extra and sent as classId by both the load and the submit request;
     * it is null if the extra is absent.
     */
    private String mClassId;
    private String mClassName;

    private int mOperMode = MODE_CREATE;

    private String mStudentIds = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_evaluate_course);

        Intent intent = getIntent();
        mClassId = intent.getStringExtra("class_id");
        mClassName = intent.getStringExtra("class_name");

        initTitle();

        mContentLayout = findViewById(R.id.layout_content);
        mCreateLayout = findViewById(R.id.layout_create);

        mCourseNameTv = (TextView) findViewById(R.id.tv_course_name);
        mDateTv = (TextView) findViewById(R.id.tv_date);
        mPointRb = (RatingBar) findViewById(R.id.rb_point_value);
        mContentEt = (EditText) findViewById(R.id.et_comment_content);

        // Placeholder date made of year, month and day joined by dots; loadEvaluate replaces it
        // with the stored createTime when an evaluation exists.
        mDateTv.setText(DateUtil.getFormattedNowDate("yyyy.MM.dd"));
        mCourseNameTv.setText(mClassName);

        mToastHelper = new ToastHelper(this);

        // Called last so every view field is already bound before the response callback writes
        // into it.
        loadEvaluate();
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mTitleTv.setText("课程评价");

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
                startActivity(new Intent(StudentEvaluateCourseActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Public with a View parameter so it can be bound as a click handler; the view itself is not
     * read. The rating is cast to int, so partial stars are dropped: a rating of 3.5 is sent as
     * point 3.
     */
    public void commit(View view) {
        int point = (int) mPointRb.getRating();
        String content = mContentEt.getText().toString();

        LogUtils.d(TAG, "point=" + point + " content=" + content);

        createEvaluate(point, content);
    }

    /**
     * Posts the form to classCommentHandle.do with the site id, class id, current user id as
     * studentId, point and content. A true "result" shows a toast, reports RESULT_OK and finishes.
     * A body without "result" shows the server's msg or the default text. A network failure shows
     * the default text. An unparsable body only prints a stack trace, after the dialog is already
     * closed.
     */
    private void createEvaluate(int point, String content) {

        String url = Config.getBaseUrl() + "/student/classCommentHandle.do";

        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("classId", mClassId);
        params.addBodyParameter("studentId", XUser.getCurrentUser().id);
        params.addBodyParameter("point", String.valueOf(point));
        params.addBodyParameter("content", content);

        HttpUtils http = new HttpUtils();
        // An expiry of zero for this HttpUtils instance keeps a cached response from being
        // returned in place of a fresh one.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(StudentEvaluateCourseActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Dismissed before parsing so the dialog closes even if the body is not valid
                // JSON.
                dismissDialog();

                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("result")) {
                        boolean success = jsonObject.getBoolean("result");
                        if (success) {
                            mOperMode = MODE_EDIT;
                            mToastHelper.showToast("评价成功！");

                            // Lets an activity that started this screen for a result see that the
                            // evaluation was stored, before this screen closes.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    } else {
                        // The server's message is preferred; a missing or empty "msg" falls back
                        // to the generic failure text.
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = "评价失败！";
                        }
                        mToastHelper.showToast(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
                mToastHelper.showToast("评价失败！");
            }
        });
    }

    /**
     * Sends a GET to classCommentView.do with the site, class and student ids as query parameters.
     * A response that carries "msg" is only shown as a toast. Otherwise createTime, point and
     * content fill the form, and missing fields become empty text or zero stars through the
     * optString and optInt defaults. On a network failure the form keeps today's date and an empty
     * rating.
     */
    private void loadEvaluate() {
        String url = Config.getBaseUrl() + "/student/classCommentView.do";

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("classId", mClassId);
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(StudentEvaluateCourseActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();

                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("msg")) {
                        mToastHelper.showToast(jsonObject.optString("msg"));
                    } else {
                        mDateTv.setText(jsonObject.optString("createTime"));
                        mPointRb.setRating(jsonObject.optInt("point"));
                        mContentEt.setText(jsonObject.optString("content"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Guards against a dialog that was never created because no request has started, and against
     * dismissing one that is already closed.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
