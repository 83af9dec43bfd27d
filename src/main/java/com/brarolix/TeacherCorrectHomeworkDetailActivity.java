/*
 * Shows one student's submitted homework to a teacher and leads into grading it. onCreate starts
 * two independent GET requests. One fetches the submission's status, time, text, earlier comment
 * and point; the other fetches its attached images, which feed a grid through mUriList. The
 * earlier comment and point are kept in fields so correctHomework can pre-fill the grading screen
 * with them. When that screen reports RESULT_OK, this screen passes RESULT_OK on to its own caller
 * and closes, so a finished correction closes both screens.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.ImageAdapter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.THomework;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class TeacherCorrectHomeworkDetailActivity extends Activity {

    public static final String TAG = TeacherCorrectHomeworkDetailActivity.class
            .getSimpleName();

    /**
     * Request code of the correction screen started by correctHomework, checked in
     * onActivityResult.
     */
    private static final int REQUEST_CORRECT = 100;

    private Dialog mProgressDialog;

    private TextView mTitleTv;

    private TextView mCourseNameTv;

    private TextView mCourseTimesTv;

    private TextView mReHomeworkTitleTv;

    private TextView mStatusTv;

    private TextView mReReleaseTimeTv;

    private TextView mReHomeworkTextContentTv;

    private LinearLayout mContentLayout;

    private GridView mGridView;

    /**
     * Created with the field so initUI can hand this same list to ImageAdapter. loadAttachment
     * appends to it and then notifies, so it must not be replaced.
     */
    private ArrayList<Uri> mUriList = new ArrayList<>();

    private ImageAdapter mAdapter;

    private String mReHomeworkId;

    private String mStudentName;

    /**
     * Filled from the detail response. Until that arrives they stay 0 and null, and
     * correctHomework passes them on as such.
     */
    private int mPoint;

    private String mDiscussContent;

    /**
     * Both come from the Intent and are dereferenced in fillUI, so both extras must be present.
     */
    private THomework mTHomework;

    private MyClass mMyClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_correct_homework_detail);
        Intent intent = getIntent();
        mReHomeworkId = intent.getStringExtra("re_homework_id");
        mStudentName = intent.getStringExtra("student_name");
        mTHomework = (THomework) intent.getSerializableExtra("homework");
        mMyClass = (MyClass) intent.getSerializableExtra("my_class");

        initTitle();
        initUI();
        // The two requests run independently and may complete in either order. Each writes
        // different views, so neither waits for the other.
        loadReHomeworkDetail();
        loadAttachment();
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TeacherCorrectHomeworkDetailActivity.this.finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(
                        TeacherCorrectHomeworkDetailActivity.this,
                        SettingActivity.class));
            }
        });
    }

    private void initUI() {
        mCourseNameTv = (TextView) findViewById(R.id.tv_course_name);
        mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);
        mStatusTv = (TextView) findViewById(R.id.tv_status);
        mReHomeworkTitleTv = (TextView) findViewById(R.id.tv_re_homework_title);
        mReReleaseTimeTv = (TextView) findViewById(R.id.tv_re_release_time);
        mContentLayout = (LinearLayout) findViewById(R.id.layout_re_homework_content);
        mReHomeworkTextContentTv = (TextView) findViewById(R.id.tv_re_homework_text_content);
        mGridView = (GridView) findViewById(R.id.grid_view);
        // The adapter wraps mUriList directly, so later additions appear once notifyDataSetChanged
        // is called.
        mAdapter = new ImageAdapter(this, mUriList);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Takes a View so it can serve as a click handler. It closes without setting a result, so the
     * caller receives RESULT_CANCELED.
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Sends everything the grading screen reads from its Intent, including the point and comment
     * loaded by fillUI, and waits for its result under REQUEST_CORRECT.
     */
    public void correctHomework(View view) {
        Intent intent = new Intent(this, TeacherCorrectHomeworkActivity.class);
        intent.putExtra("my_class", mMyClass);
        intent.putExtra("homework", mTHomework);
        intent.putExtra("re_homework_id", mReHomeworkId);
        intent.putExtra("student_name", mStudentName);
        intent.putExtra("point", mPoint);
        intent.putExtra("discuss_content", mDiscussContent);
        startActivityForResult(intent, REQUEST_CORRECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other results, such as backing out of grading, leave this screen open.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CORRECT) {
                // 改完作业后返回
                setResult(RESULT_OK);
                finish();
            }

        }
    }

    private void loadReHomeworkDetail() {
        String url = Config.getBaseUrl() + "/teacher/techReWorkGet.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        // The id is read straight from Dean.getCurrentDean, so a current user must exist when this
        // screen opens.
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("reWorkId", mReHomeworkId);

        HttpUtils http = new HttpUtils();
        // Cache expiry 0 makes each visit fetch the submission's current status and grade rather
        // than a cached copy.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        mProgressDialog = Utils
                                .createAndShowLoadingDialog(
                                        TeacherCorrectHomeworkDetailActivity.this,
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
                        LogUtils.d(TAG, "onSuccess result=" + result);

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            fillUI(jsonObject);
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
     * The opt getters return an empty string or 0 for missing keys, so absent fields show as empty
     * labels and a point of 0 instead of throwing.
     */
    private void fillUI(JSONObject object) throws JSONException {
        mCourseNameTv.setText("课程：" + mMyClass.name);
        mCourseTimesTv.setText("课次：" + mMyClass.times);
        mStatusTv.setText("状态：" + object.optString("statusName"));
        // The heading is the homework title prefixed with Re:, so a homework titled Essay shows
        // Re:Essay.
        mReHomeworkTitleTv.setText("Re:" + mTHomework.title);
        mTitleTv.setText(mStudentName);
        mReReleaseTimeTv.setText("上交时间：" + object.optString("createTime"));
        mReHomeworkTextContentTv.setText(object.optString("remark"));

        // Stored rather than shown: correctHomework forwards these so the grading form opens with
        // the previous comment and point.
        mDiscussContent = object.optString("discuss");
        mPoint = object.optInt("point");
    }

    private void loadAttachment() {
        String url = Config.getBaseUrl() + "/common/pxFilesList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        // fType REWORK with bspId set to the submission id selects this submission's files. Only
        // page 1 is requested.
        params.addQueryStringParameter("fType", "REWORK");
        params.addQueryStringParameter("bspId", mReHomeworkId);
        params.addQueryStringParameter("pageNo", "1");

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // No dialog is created here, so none is dismissed by this request; the
                        // detail request's dialog stays until the detail arrives.
                        LogUtils.d(TAG, "onStart");

                    }

                    @Override
                    public void onLoading(long total, long current,
                            boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                        try {
                            // optJSONArray yields null when content is missing or not an array.
                            // The loop condition then skips every entry, and notifyDataSetChanged
                            // runs with the list unchanged.
                            JSONArray jsonArray = new JSONObject(result).optJSONArray("content");
                            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                // Each filePath string becomes a Uri for ImageAdapter. An entry
                                // without filePath throws JSONException, which is caught and
                                // printed below.
                                mUriList.add(Uri.parse(jsonArray.getJSONObject(i).getString("filePath")));
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A failed attachment request only logs, leaving the grid empty while the
                        // rest of the screen still loads.
                        LogUtils.d(TAG, "onFailure " + msg);

                    }
                });
    }

    /**
     * Only the detail request creates a dialog, so this closes that one. The null check covers a
     * call made before its onStart ran.
     */
    private void dismissDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

}
