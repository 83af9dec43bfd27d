/*
 * Lists the students of one class and dials a student's phone when that student's row is tapped.
 * onCreate reads the class id from the Intent and builds the empty list bound to
 * StudentRollAdapter. loadStudentRollList then fetches the roll from the teacher endpoint using
 * the current Dean's id and appends the parsed entries. mStudentList is the adapter's backing
 * list, so it is changed only by mutating it in place and then calling notifyDataSetChanged.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.StudentRollAdapter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.entity.StudentRoll;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 班级的成员
 */
public class StudentRollActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String TAG = StudentRollActivity.class.getSimpleName();

    public static final String WHERE = "go_to_where";

    /**
     * Default value for the WHERE extra, stored in mGotoWhere.
     */
    public static final int CREATE_COMMENT = 100;

    private TextView mTitleTv;

    private ListView mListView;
    private StudentRollAdapter mAdapter;
    /**
     * The same instance is handed to the adapter in initUI; assigning a new list to this field
     * instead of mutating it would leave the adapter showing the old one.
     */
    private List<StudentRoll> mStudentList;
    private Dialog mProgressDialog;

    private String mClassId;
    private String mClassName;

    /** 去哪里？ */
    private int mGotoWhere = CREATE_COMMENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_roll_list);

        Intent intent = getIntent();
        mClassId = intent.getStringExtra("class_id");
        mClassName = intent.getStringExtra("class_name");

        // A missing extra falls back to CREATE_COMMENT.
        mGotoWhere = intent.getIntExtra(WHERE, CREATE_COMMENT);

        initTitle();

        initUI();

        // false because there is nothing to clear on the first load.
        loadStudentRollList(false);
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mTitleTv.setText("学员名单");

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        // INVISIBLE hides the setting icon but keeps its space in the title bar layout.
        settingIv.setVisibility(View.INVISIBLE);

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StudentRollActivity.this, SettingActivity.class));
            }
        });
    }

    private void initUI() {
        mListView = (ListView) findViewById(R.id.list_view);

        mStudentList = new ArrayList<>();
        mAdapter = new StudentRollAdapter(this, mStudentList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Public with a View parameter so it can be bound as a click handler; it only closes the
     * screen.
     */
    public void cancel(View view) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row with no student or an empty phone makes the tap do nothing. ACTION_DIAL only opens
        // the dialer with the number filled in, so the user still places the call.
        StudentRoll studentRoll = (StudentRoll) parent.getItemAtPosition(position);
        if (studentRoll != null && !TextUtils.isEmpty(studentRoll.studentPhone)) {
            Uri uri = Uri.parse("tel:" + studentRoll.studentPhone);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }
    }

    /**
     * The query carries siteId, classId and the current Dean's id as userId. With clear true the
     * list is emptied before the new rows are appended; with false the rows are appended, so a
     * repeat load without clear would duplicate every student.
     */
    private void loadStudentRollList(final boolean clear) {
        Dean dean = Dean.getCurrentDean();

        String url = Config.getBaseUrl() + "/teacher/clazzStudentList.do";

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("classId", mClassId);
        params.addQueryStringParameter("userId", dean.id);

        LogUtils.d(TAG, "siteId=" + Organization.getSiteId(this) + " clazzId=" + mClassId
                + " userId=" + dean.id);

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(StudentRollActivity.this, true);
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
                    // The body must be a JSON array. An object or invalid text throws
                    // JSONException, which is only printed, and the list stays unchanged.
                    JSONArray jsonArray = new JSONArray(result);

                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic type List<StudentRoll>,
                    // which erasure would otherwise hide from Gson.
                    Type type = new TypeToken<List<StudentRoll>>() {}.getType();
                    // The validated array is serialized back to text so that Gson can map each
                    // element onto StudentRoll fields.
                    List<StudentRoll> tempList = gson.fromJson(jsonArray.toString(), type);

                    if (clear) {
                        mStudentList.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                    mStudentList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();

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

    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
