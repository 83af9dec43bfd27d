/*
 * Shows the submitted work for one homework so a teacher can open each student's work for
 * correcting. onCreate reads the homework and class from the launching Intent, fills the header
 * counts, creates the empty list and adapter, then fetches the submission list over HTTP and
 * appends the parsed rows to that list. Tapping a row opens the correction detail screen, or, once
 * multiCorrect has switched the screen into edit mode, toggles that row in the adapter instead.
 * The loading dialog is stored in a field by the request's start callback and closed through
 * dismissDialog when the request succeeds or fails.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.brarolix.adapter.CorrectStudentAdapter;
import com.brarolix.entity.CorrectStudent;
import com.brarolix.entity.Dean;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.THomework;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherHomeworkSelectStudentActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final String TAG = TeacherHomeworkSelectStudentActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult when a student's work is opened for
     * correcting.
     */
    private static final int REQUEST_CORRECT = 100;

    private TextView mTitleTv;
    private View mNormalPanel;
    private View mEditPanel;
    private TextView mHomeworkTitleTv;
    private TextView mHandInNumberTv;
    private TextView mCorrectNumberTv;
    private ListView mListView;
    private CorrectStudentAdapter mAdapter;
    private Dialog mProgressDialog;

    /**
     * Backing list handed to mAdapter in initListView; rows are added to this same instance, so it
     * must not be replaced after the adapter is built.
     */
    private List<CorrectStudent> mDataList;

    private THomework mTHomework;
    private MyClass mMyClass;
    /**
     * Decides what a row tap does in onItemClick; only multiCorrect sets it, and nothing in this
     * class sets it back to false.
     */
    private boolean mEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_homework_select_student);

        // The extras are read before initTitle and initListView because initListView reads
        // mTHomework fields; a missing "homework" extra leaves it null and that first field access
        // throws.
        Intent intent = getIntent();
        mTHomework = (THomework) intent.getSerializableExtra("homework");
        mMyClass = (MyClass) intent.getSerializableExtra("my_class");

        initTitle();
        initListView();
        // Must come after initListView, because the success callback appends to the list and
        // adapter created there.
        loadStudentList();
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mTitleTv.setText(R.string.correct_homework);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherHomeworkSelectStudentActivity.this.finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherHomeworkSelectStudentActivity.this.startActivity(new Intent(TeacherHomeworkSelectStudentActivity.this, SettingActivity.class));
            }
        });
    }

    public void updateTitle() {

    }

    private void initListView() {
        mNormalPanel = findViewById(R.id.layout_normal);
        mEditPanel = findViewById(R.id.layout_edit);
        mHomeworkTitleTv = (TextView) findViewById(R.id.tv_homework_title);
        mHandInNumberTv = (TextView) findViewById(R.id.tv_hand_in_number);
        mCorrectNumberTv = (TextView) findViewById(R.id.tv_correct_number);

        // The header counts use allNum as the total, e.g. doNum 12, discussNum 5 and allNum 30
        // show 上交:12/30 and 批改:5/30.
        mHomeworkTitleTv.setText("标题:" + mTHomework.title);
        mHandInNumberTv.setText("上交:" + mTHomework.doNum + "/" + mTHomework.allNum);
        mCorrectNumberTv.setText("批改:" + mTHomework.discussNum + "/" + mTHomework.allNum);

        mListView = (ListView) findViewById(R.id.list_view);

        mDataList = new ArrayList<>();
        mAdapter = new CorrectStudentAdapter(this, mDataList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
    }

    public void onBackClick(View view) {
        this.finish();
    }

    /**
     * Enters multi-select: the adapter is told to draw in edit mode, the normal panel is hidden
     * and the edit panel shown, and later row taps toggle selection instead of opening details.
     */
    public void multiCorrect(View view) {
        mEditMode = true;
        mAdapter.setEditMode(true);
        mNormalPanel.setVisibility(View.GONE);
        mEditPanel.setVisibility(View.VISIBLE);
    }

    public void selectAll(View view) {
        mAdapter.selectAll();
    }

    public void deselectAll(View view) {
        mAdapter.deselectAll();
    }

    public void commit(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CorrectStudent student = (CorrectStudent) parent.getItemAtPosition(position);

        if (mEditMode) {
            mAdapter.toggleItemState(student);
        } else {
            // 跳转详情界面
            Intent intent = new Intent(this, TeacherCorrectHomeworkDetailActivity.class);
            // student.id is sent as the submission id of the detail screen, together with the
            // student's name, the class and the homework; REQUEST_CORRECT tags the result that
            // screen returns.
            intent.putExtra("re_homework_id", student.id);
            intent.putExtra("student_name", student.studentName);
            intent.putExtra("my_class", mMyClass);
            intent.putExtra("homework", mTHomework);
            startActivityForResult(intent, REQUEST_CORRECT);
        }
    }

    private void loadStudentList() {
        // Asks for the submissions of mTHomework.id, scoped by the organization's site id and the
        // current dean's user id.
        String url = Config.getBaseUrl() + "/teacher/techReWorkList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("workId", mTHomework.id);

        HttpUtils http = new HttpUtils();
        // A zero cache expiry makes this GET reach the server each time instead of reusing an
        // earlier cached response.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                // Kept in the field so dismissDialog can close it from either onSuccess or
                // onFailure.
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherHomeworkSelectStudentActivity.this, true);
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
                    // The response must be a JSON object whose "content" member is an array;
                    // otherwise getJSONArray throws JSONException and the retry toast below is
                    // shown instead.
                    JSONArray jsonArray = jsonObject.getJSONArray("content");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<CorrectStudent>>() {}.getType();
                    // The TypeToken keeps the List<CorrectStudent> element type that erasure would
                    // otherwise lose, so Gson builds CorrectStudent objects.
                    List<CorrectStudent> tempList = gson.fromJson(jsonArray.toString(), type);
                    // Add the new data
                    mDataList.addAll(tempList);
                    // The adapter reads mDataList directly, so it must be notified after the
                    // addAll for the new rows to appear.
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    new ToastHelper(TeacherHomeworkSelectStudentActivity.this).showToast("获取数据失败，请重试");
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On a network failure the dialog closes and the message is only logged; the list
                // keeps what it had.
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void dismissDialog() {
        // Skips when no dialog was created or it is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
