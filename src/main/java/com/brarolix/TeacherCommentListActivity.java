/*
 * Lists the comments for one class, taken from the server, in a pull-to-refresh list whose adapter
 * is backed by mCommentList. onResume resets the page counter and reloads with clearing, so the
 * list is fetched on first display and again whenever the user returns from the create or
 * single-student screens. loadCommentList updates the total hint and either replaces or appends
 * the parsed entries, depending on its clear flag. The pull-down and pull-up callbacks call the
 * same loader, but the widget starts with pull gestures disabled. Tapping a row opens the
 * single-student screen, and the create handler starts student selection.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.TeacherCommentAdapter;
import com.brarolix.entity.Dean;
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
import org.json.JSONObject;

/**
 * 某老师某班级的点评列表
 */

public class TeacherCommentListActivity extends Activity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>
{
    public static final String TAG = TeacherCommentListActivity.class.getSimpleName();

    private String mClassId;

    private String mClassName;

    private PullToRefreshListView mPullRefreshListView;

    private TeacherCommentAdapter mAdapter;

    /**
     * The same list object is handed to the adapter, so every change to it is followed by
     * notifyDataSetChanged.
     */
    private List<TeacherComment> mCommentList;

    /**
     * Reset to 1 before each full reload and incremented after each successful load.
     */
    private int mPageNumber = 1;

    private Dialog mProgressDialog;

    private TextView mTotalHintTv;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_comment_list);
        mClassId = getIntent().getStringExtra("class_id");
        mClassName = getIntent().getStringExtra("class_name");
        initTitle();

        mCommentList = new ArrayList<>();
        mAdapter = new TeacherCommentAdapter(this, mCommentList);
        initListView();
    }

    private void initTitle()
    {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(mClassName);
        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(TeacherCommentListActivity.this, SettingActivity.class));
            }
        });
    }

    public void gotoCreateComment(View view)
    {
        // Started without asking for a result; the list still picks up new comments because
        // onResume reloads when this screen returns.
        Intent intent = new Intent(TeacherCommentListActivity.this, SelectStudentActivity.class);
        intent.putExtra("go_to_where", SelectStudentActivity.CREATE_COMMENT);
        intent.putExtra("class_id", mClassId);
        intent.putExtra("class_name", mClassName);
        startActivity(intent);
    }

    private void initListView()
    {
        mTotalHintTv = (TextView) findViewById(R.id.tv_total_hint);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        // Pull gestures start disabled, so the two refresh callbacks do not fire unless the mode
        // is changed.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        // Set on the inner ListView rather than on the wrapper, because the wrapper only hosts the
        // refreshable view.
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // Stamps the refresh header with the current date and time in abbreviated form.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        mPageNumber = 1;
        loadCommentList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Keeps the current rows and appends the loaded ones.
        loadCommentList(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Also runs on first display, so it doubles as the initial load.
        mPageNumber = 1;
        loadCommentList(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Read through the parent rather than by index into mCommentList, so a header row added by
        // the list does not shift the lookup.
        TeacherComment comment = (TeacherComment) parent.getItemAtPosition(position);
        // 进入单个学生的界面
        Intent intent = new Intent(TeacherCommentListActivity.this, TeacherCommentSingleActivity.class);
        intent.putExtra("class_id", mClassId);
        intent.putExtra("student_id", comment.studentId);
        intent.putExtra("student_name", comment.studentName);
        intent.putExtra("class_name", mClassName);
        startActivity(intent);
    }

    private void loadCommentList(final boolean clear)
    {
        String url = Config.getBaseUrl() + "/teacher/getStuCommentPage.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("classId", mClassId);
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>()
        {
            @Override
            public void onStart()
            {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCommentListActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading)
            {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                dismissDialog();
                // Called on both success and failure so that the refresh indicator always stops.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try
                {
                    // 取出原始数据，解析
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt gives 0 when "total" is missing, so the hint then reports zero
                    // students.
                    int totalNumber = jsonObject.optInt("total");
                    mTotalHintTv.setText("共"+totalNumber+"名学生，点击即可查看该生点评详情");
                    // getJSONArray throws when "content" is missing or is not an array; the catch
                    // then leaves the list and the page counter unchanged.
                    JSONArray jsonArray = jsonObject.getJSONArray("content");
                    Gson gson = new Gson();
                    // 解析成集合，用TypeToken解决类型擦除问题
                    Type type = new TypeToken<List<TeacherComment>>()
                    {}.getType();
                    List<TeacherComment> tempList = gson.fromJson(jsonArray.toString(), type);
                    // With clear set, the old rows are dropped before the new page is added. For
                    // example, 10 shown rows plus 10 loaded rows leave 10 rows, not 20.
                    if (clear)
                    {
                        mCommentList.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                    mCommentList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();
                    mPageNumber++;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                dismissDialog();
                // The dialog and the refresh indicator are closed without a message, and the list
                // keeps its previous contents.
                mPullRefreshListView.onRefreshComplete();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void dismissDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }

}
