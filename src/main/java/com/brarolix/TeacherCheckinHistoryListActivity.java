/*
 * Lists the roll-call sessions of one class, either the full history or only today's, in a paged
 * pull-to-refresh list, and opens the detail screen for a tapped session. onCreate reads class_id
 * (empty when missing) and is_today, which chooses between signTodayList.do and signList.do.
 * loadHistoryList requests page mPageNumber, reads the "content" array, appends it or replaces the
 * rows with it, and then moves to the next page. Pull-down, and a RESULT_OK return from the detail
 * screen, reset to page 1 and replace the rows; pull-up appends the next page.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.brarolix.adapter.TeacherCheckinHistoryAdapter;
import com.brarolix.entity.CheckinHistory;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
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

public class TeacherCheckinHistoryListActivity extends Activity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    public static final String TAG = TeacherCheckinHistoryListActivity.class.getSimpleName();
    public static final String SELECTED_CLASSES = "selected_classes";
    private PullToRefreshListView mPullRefreshListView;
    private TeacherCheckinHistoryAdapter mAdapter;
    private boolean mIsToday;
    private TextView mTitleTv;
    private List<CheckinHistory> mHistoryList;
    private ToastHelper mToastHelper;
    private Dialog mProgressDialog;
    private String mClassId;
    /**
     * Page to request next. It starts at 1 and goes up only after a page with a "content" array
     * has been added; for example, after the first load it is 2, so a pull-up sends pageNo=2.
     */
    private int mPageNumber = 1;
    /**
     * Request code that lets onActivityResult recognise a return from
     * TeacherCheckinDetailActivity.
     */
    private static final int REQUEST_DETAIL = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_checkin_history);
        Intent intent = getIntent();
        mClassId = intent.getStringExtra("class_id");
        mIsToday = intent.getBooleanExtra("is_today", false);
        // An empty string is used instead of null, so clazzId is still sent and the detail screen
        // gets a non-null class_id.
        mClassId = TextUtils.isEmpty(mClassId) ? "" : mClassId;
        mToastHelper = new ToastHelper(this);
        initTitle();
        initListView();
        // false is enough here because the list starts empty.
        loadHistoryList(false);
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mTitleTv.setText("历史点到列表");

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
                startActivity(new Intent(TeacherCheckinHistoryListActivity.this, SettingActivity.class));
            }
        });
    }

    private void initListView() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        mHistoryList = new ArrayList<CheckinHistory>();
        mAdapter = new TeacherCheckinHistoryAdapter(TeacherCheckinHistoryListActivity.this, mHistoryList);
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Reset before the request so that pageNo=1 is sent and the reply replaces the rows.
        mPageNumber = 1;
        loadHistoryList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Leaves mPageNumber as it is, so the next page is fetched and appended after the current
        // rows.
        loadHistoryList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckinHistory checkinHistory = (CheckinHistory) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, TeacherCheckinDetailActivity.class);
        // The session's id becomes mainId for the detail screen's requests.
        intent.putExtra("main_id", checkinHistory.id);
        intent.putExtra("class_id", mClassId);
        startActivityForResult(intent, REQUEST_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when the detail screen reports a successful save; leaving it any other way
        // keeps the current rows and page.
        if (requestCode == REQUEST_DETAIL && resultCode == RESULT_OK) {
            mPageNumber = 1;
            loadHistoryList(true);
        }
    }

    private void loadHistoryList(final boolean clear) {
        String requestUrl = Config.getBaseUrl() + "/teacher/signList.do";
        // Both endpoints get the same parameters, including pageNo.
        if (mIsToday) {
            requestUrl = Config.getBaseUrl() + "/teacher/signTodayList.do";
        }
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("clazzId", mClassId);
        params.addQueryStringParameter("pageNo", String.valueOf(mPageNumber));
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, requestUrl, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCheckinHistoryListActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optJSONArray gives null when "content" is missing or is not an array; the
                    // toast is shown and mPageNumber is not advanced, so the next pull-up asks for
                    // the same page again.
                    JSONArray jsonArray = jsonObject.optJSONArray("content");
                    if (jsonArray == null) {
                        mToastHelper.showToast("没有点到数据！");
                    } else {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<CheckinHistory>>() {
                        }.getType();
                        // Gson turns the array's JSON text into CheckinHistory objects using the
                        // generic list type captured by TypeToken.
                        List<CheckinHistory> temp = gson.fromJson(jsonArray.toString(), listType);
                        if (clear) {
                            mHistoryList.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        mHistoryList.addAll(temp);
                        mAdapter.notifyDataSetChanged();
                        // The page advances only after rows were actually added.
                        mPageNumber++;
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object is only logged; the rows and page stay
                    // unchanged, and the refresh animation has already been stopped above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the page number is not changed, so the same page is requested on the
                // next pull.
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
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
