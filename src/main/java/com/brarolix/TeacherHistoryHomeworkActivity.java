/*
 * Shows a teacher the homework already assigned to one class and lets them open, edit, mark or
 * delete each item. onCreate reads the class from the launching intent, wires the list to an
 * adapter that shares mHomeworkList, then fetches the list from the server. Item taps and the
 * adapter's manage callbacks start other screens with the class and homework as extras. Deletion
 * goes through a confirmation dialog, then a POST; on success, and also when the detail screen
 * returns an id, the item is removed through the adapter. Each network call shows the shared wait
 * dialog while running and hides it on success or failure.
 */
package com.brarolix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.brarolix.adapter.TeacherHistoryHomeworkAdapter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.THomework;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.widget.WaitDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list item click listener, pull-to-refresh listener and adapter action listener,
 * so all user actions come back to this activity.
 */
public class TeacherHistoryHomeworkActivity extends Activity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, TeacherHistoryHomeworkAdapter.ManageHomeworkListener {

    public static final String TAG = TeacherHistoryHomeworkActivity.class.getSimpleName();

    /**
     * Request code for the detail screen; onActivityResult only acts on results that carry this
     * code.
     */
    private static final int REQUEST_DETAIL = 100;

    /**
     * Class whose homework is listed; read from the "my_class" extra and sent both as the classId
     * query value and as an extra to every screen started here.
     */
    private MyClass mMyClass;

    /**
     * The list backing the adapter; loads clear it or append to it in place, then notify the
     * adapter.
     */
    private List<THomework> mHomeworkList;
    private TeacherHistoryHomeworkAdapter mAdapter;

    private PullToRefreshListView mPullRefreshListView;

    private WaitDialog mWaitDialog;

    private ToastHelper mToastHelper;

    /**
     * Starts at 1, goes up by one after each successful load and goes back to 1 on pull-down; e.g.
     * first load makes it 2, a pull-down then a load leaves it at 2 again.
     */
    private int mPageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_history_homework);
        mWaitDialog = new WaitDialog(this);
        mToastHelper = new ToastHelper(this);
        
        // Must come before loadHomeworkList, which reads mMyClass.id; a missing extra leaves this
        // null.
        mMyClass = (MyClass) getIntent().getSerializableExtra("my_class");
        
        initTitle();
        
        // The list and adapter must exist before initListView attaches the adapter and before any
        // load callback fills the list.
        mHomeworkList = new ArrayList<THomework>();
        mAdapter = new TeacherHistoryHomeworkAdapter(this, mHomeworkList);
        mAdapter.setManageHomeworkListener(this);
        
        initListView();
    
        // First load appends to the empty list, so clearing is not needed.
        loadHomeworkList(false);
    }
    
    private void initTitle() {
        ((TextView)findViewById(R.id.tv_title)).setText("历史作业管理");
        
        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        // The settings icon is hidden unless shown here.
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
                startActivity(new Intent(TeacherHistoryHomeworkActivity.this, SettingActivity.class));
            }
        });
    }
    
    private void initListView() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        // DISABLED turns off both pull gestures, so the refresh callbacks below run only if the
        // mode is changed later.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Resets the counter and asks the load to clear the list first, so a pull-down replaces
        // the rows rather than adding to them.
        mPageNumber = 1;
        loadHomeworkList(true);
    }
    
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(TeacherHistoryHomeworkActivity.this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Passes false, so the new rows are appended after the current ones.
        loadHomeworkList(false);
    }
    
    @Override
    public void onCorrectHomework(THomework homework) {
        Intent intent = new Intent(this, TeacherHomeworkSelectStudentActivity.class);
        intent.putExtra("my_class", mMyClass);
        intent.putExtra("homework", homework);
        startActivity(intent);
    }

    @Override
    public void onModifyHomework(THomework homework) {
        Intent intent = new Intent(this, TeacherHomeworkDetailActivity.class);
        intent.putExtra("my_class", mMyClass);
        intent.putExtra("homework", homework);
        intent.putExtra("is_edit", true);
        startActivity(intent);
    }

    @Override
    public void onDeleteHomework(final String homeworkId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("删除当前作业？");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteHomework(homeworkId);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taken from the adapter view rather than from mHomeworkList by index.
        THomework homework = (THomework) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, TeacherHomeworkDetailActivity.class);
        intent.putExtra("my_class", mMyClass);
        intent.putExtra("homework", homework);
        // Started for a result so the detail screen can hand back the id of a homework to drop
        // from the list.
        startActivityForResult(intent, REQUEST_DETAIL);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removes an item only when the result is OK, the code is REQUEST_DETAIL and there is
        // data; the returned "homework_id" is passed to the adapter.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_DETAIL) {
                if (data != null) {                
                    String homeworkId = data.getStringExtra("homework_id");
                    mAdapter.removeItem(homeworkId);
                }
            }
        }
    }

    /**
     * GET request that takes siteId, userId and classId; clear chooses between replacing the list
     * and appending to it.
     */
    private void loadHomeworkList(final boolean clear) {
        String url = Config.getBaseUrl() + "/teacher/techWorkList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("classId", mMyClass.id);

        HttpUtils http = new HttpUtils();
        // Expiry 0 stops xUtils from serving a cached response, so each call reaches the server.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mWaitDialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                // Ends the pull indicator before parsing, so it stops even when the JSON is bad.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);

                try {
                    JSONObject obj = new JSONObject(result);
                    
                    // getJSONArray throws if "content" is missing or is not an array; the catch
                    // below then leaves the list and counter as they were.
                    JSONArray jsonArray = obj.getJSONArray("content");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<THomework>>() {}.getType();
                    List<THomework> tempList = gson.fromJson(jsonArray.toString(), type);
                    
                    if (clear) { // 下拉刷新会重新装载数据，所以清空列表.
                        mHomeworkList.clear();
                        // The list is cleared only once a response has parsed, so a failed refresh
                        // keeps the old rows visible.
                        mAdapter.notifyDataSetChanged();
                    }

                    // 更新列表
                    mHomeworkList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();

                    mPageNumber++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }
   
    /**
     * POST with siteId, userId and workId as body parameters; on success the item is removed
     * locally without reloading the list.
     */
    private void deleteHomework(final String workId) {
        String url = Config.getBaseUrl() + "/teacher/techWorkDelete.do";
        RequestParams params = new RequestParams();
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("workId", workId);

        HttpUtils http = new HttpUtils();
        // Cache disabled as in loadHomeworkList.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mWaitDialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "deleteHomework onSuccess result=" + result);

                try {
                    JSONObject obj = new JSONObject(result);
                    // optBoolean gives false when "result" is missing or not a boolean; e.g.
                    // {"result":true} shows the success toast and removes the item, {} shows the
                    // failure toast.
                    boolean success = obj.optBoolean("result");
                    if (success) {
                        mToastHelper.showToast("删除成功");
                        mAdapter.removeItem(workId);
                    } else {
                        mToastHelper.showToast("删除失败");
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
     * Safe to call after any request ends; it dismisses only when the dialog exists and is
     * showing.
     */
    private void dismissDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }
    
}
