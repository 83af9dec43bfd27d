/*
 * Shows the comments a teacher has written for one student in one class, and reloads that list
 * from the server each time the screen resumes. onCreate reads ids and names from the launching
 * Intent and binds an adapter to mCommentList. loadCommentList later refills that same list in
 * place. Tapping a row opens the comment detail screen in edit mode. Returning from it resumes
 * this screen, so the list is fetched again without any work in onActivityResult. A separate entry
 * point opens the student picker for writing a new comment.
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
import com.brarolix.adapter.TeacherCommentSingleAdapter;
import com.brarolix.entity.Organization;
import com.brarolix.entity.TeacherComment;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 老师版本 查看每个学生自己的评语
 */
public class TeacherCommentSingleActivity extends Activity implements
        AdapterView.OnItemClickListener {

    /**
     * Log tag used by the request callbacks below.
     */
    public static final String TAG = TeacherCommentSingleActivity.class
            .getSimpleName();

    /**
     * Request code for the detail screen. Its result is never inspected because onResume already
     * reloads the list.
     */
    private static final int REQUEST_DETAIL = 100;

    private Dialog mProgressDialog;

    private String mClassId;

    private String mStudentId;

    private String mStudentName;

    private String mClassName;

    private ListView mListView;

    private TeacherCommentSingleAdapter mAdapter;

    /**
     * Backing list held by mAdapter. loadCommentList changes it in place, so the field must not be
     * reassigned, or the adapter would keep showing the old instance.
     */
    private List<TeacherComment> mCommentList;

    /**
     * Count line, rewritten after each successful load.
     */
    private TextView mTotalCommentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_comment_single);

        // Missing extras come back as null. The two ids go straight into the list request, the
        // student's name becomes the title and the class name goes on to the student picker.
        mClassId = getIntent().getStringExtra("class_id");
        mStudentId = getIntent().getStringExtra("student_id");
        mStudentName = getIntent().getStringExtra("student_name");
        mClassName = getIntent().getStringExtra("class_name");

        initTitle();

        // The list and adapter must exist before initListView binds the adapter to the ListView.
        mCommentList = new ArrayList<TeacherComment>();
        mAdapter = new TeacherCommentSingleAdapter(this, mCommentList);

        initListView();
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(mStudentName);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TeacherCommentSingleActivity.this.finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(TeacherCommentSingleActivity.this,
                        SettingActivity.class));
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler. It opens the student picker in
     * create-comment mode for the whole class, passing the class id and name rather than the
     * current student.
     */
    public void gotoCreateComment(View view) {
        Intent intent = new Intent(TeacherCommentSingleActivity.this,
                SelectStudentActivity.class);
        intent.putExtra("go_to_where", SelectStudentActivity.CREATE_COMMENT);
        intent.putExtra("class_id", mClassId);
        intent.putExtra("class_name", mClassName);
        startActivity(intent);
    }

    private void initListView() {
        mTotalCommentTv = (TextView) findViewById(R.id.tv_total_comment);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // getItemAtPosition returns the adapter's row, a TeacherComment from mCommentList. Its id
        // tells the detail screen which comment to edit.
        TeacherComment comment = (TeacherComment) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, TeacherCommentDetailActivity.class);
        intent.putExtra("operation_mode", TeacherCommentDetailActivity.MODE_EDIT);
        intent.putExtra("class_id", mClassId);
        intent.putExtra("comment_id", comment.id);
        intent.putExtra("student_name", comment.studentName);
        startActivityForResult(intent, REQUEST_DETAIL);
    }

    /**
     * Left empty: the refresh after editing comes from onResume, which runs again when the detail
     * screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list on first show and again after
        // every return from another screen.
        loadCommentList();
    }

    private void loadCommentList() {
        String url = Config.getBaseUrl() + "/teacher/getStuCommentList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", mStudentId);
        params.addQueryStringParameter("classId", mClassId);

        HttpUtils http = new HttpUtils();
        // Cache expiry 0 keeps xUtils from answering this GET from its response cache, so edits
        // made on the detail screen appear on reload.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // Each request stores its own dialog here. dismissDialog closes whichever
                        // one was created last.
                        mProgressDialog = Utils
                                .createAndShowLoadingDialog(
                                        TeacherCommentSingleActivity.this, true);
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
                            // Parsing as a JSONArray first means a non-array body throws
                            // JSONException, which is printed, and the current list and count stay
                            // untouched. Gson then maps the re-serialised array to TeacherComment
                            // objects.
                            JSONArray jsonArray = new JSONArray(result);
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<TeacherComment>>() {
                            }.getType();
                            List<TeacherComment> tempList = gson.fromJson(
                                    jsonArray.toString(), type);
                            // Clearing before addAll stops repeated resumes from appending
                            // duplicates: 3 old rows plus 3 fetched comments give 3 rows, not 6.
                            if (mCommentList.size() > 0) {
                                mCommentList.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            mCommentList.addAll(tempList);
                            mAdapter.notifyDataSetChanged();

                            // The count is read from the adapter after the refill, so 4 fetched
                            // comments produce the text starting 共4条评论.
                            mTotalCommentTv.setText("共" + mAdapter.getCount()
                                    + "条评论，点击即可查看评论详情");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure the dialog still closes and the previous list stays on
                        // screen.
                        dismissDialog();
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    /**
     * The null check covers a callback arriving before any dialog exists. isShowing avoids
     * dismissing a dialog that is already closed.
     */
    private void dismissDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
