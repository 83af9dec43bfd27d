/*
 * Lists a class's past notifications page by page with pull-to-refresh. Pulling down resets
 * mPageNumber to 1 and reloads with clear set, pulling up fetches the next page and appends it,
 * and onCreate loads the first page by appending to the empty list. Each successful response is
 * parsed from its "content" array into mNotificationList, which mAdapter shows, and only then is
 * mPageNumber advanced, so a failed or unparsable load leaves the same page to be requested again.
 * Tapping a row copies its content, send time and site name into a Notification and opens the
 * detail screen.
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
import com.brarolix.adapter.TNotificationAdapter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Notification;
import com.brarolix.entity.Organization;
import com.brarolix.entity.TNotification;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherNotificationHistoryActivity extends Activity implements AdapterView.OnItemClickListener
        , PullToRefreshBase.OnRefreshListener2<ListView> {
    public static final String TAG = TeacherNotificationHistoryActivity.class.getSimpleName();

    private PullToRefreshListView mPullRefreshListView;
    private TNotificationAdapter mAdapter;
    private Dialog mProgressDialog;

    private List<TNotification> mNotificationList;

    private String mClassId;
    /**
     * Next page to request, starting at 1; e.g. after the first load succeeds it becomes 2, so a
     * pull-up sends pageNo=2 and a successful pull-down leaves it at 2 again.
     */
    private int mPageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_notification_history);

        // A null extra becomes "" so the classId query parameter always has a string value.
        mClassId = getIntent().getStringExtra("class_id");
        if (mClassId == null) {
            mClassId = "";  // 保证不能为null
        }

        initTitle();

        // The list and adapter must exist before initListView, which attaches mAdapter to the
        // inner list view.
        mNotificationList = new ArrayList<>();
        mAdapter = new TNotificationAdapter(this, mNotificationList);
        initListView();

        loadNotificationList(false);
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText("班级历史通知");

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherNotificationHistoryActivity.this.finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherNotificationHistoryActivity.this.startActivity(new Intent(TeacherNotificationHistoryActivity.this, SettingActivity.class));
            }
        });
    }

    private void initListView() {
        TextView emptyView = (TextView) findViewById(R.id.empty_view);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setEmptyView(emptyView);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH turns on the pull-down gesture handled by onPullDownToRefresh and the pull-up
        // gesture handled by onPullUpToRefresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // The adapter and the click listener go on the inner ListView returned by
        // getRefreshableView, not on the pull-to-refresh wrapper.
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());

        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Shows the current date and time, in abbreviated form, as the last-updated text of the
        // pulling header.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // 重新加载
        mPageNumber = 1;
        // With clear true, the success handler drops the old rows before adding page 1, so a
        // refresh replaces the list instead of stacking a second copy of it.
        loadNotificationList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // 继续加载，追加在已有数据的底部
        loadNotificationList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through the list view's own adapter, which accounts for any
        // header rows the pull-to-refresh list adds, instead of indexing mNotificationList
        // directly.
        TNotification tNotification = (TNotification) parent.getItemAtPosition(position);

        // 跳转详情界面
        Notification notification = new Notification();
        notification.content = tNotification.content;
        notification.sendTime = tNotification.sendTime;
        notification.siteName = tNotification.siteName;
        // Only content, sendTime and siteName are copied across; any other Notification fields
        // keep their defaults.
        Intent intent = new Intent(this, NotificationDetailActivity.class);
        intent.putExtra("notification", notification);
        startActivity(intent);
    }

    private void loadNotificationList(final boolean clear) {
        // Same query pattern as the homework list, plus classId and pageNo to choose the class and
        // the page.
        String url = Config.getBaseUrl() + "/teacher/noticeMainList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("classId", mClassId);
        params.addQueryStringParameter("pageNo", String.valueOf(mPageNumber));

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                // Kept in the field so dismissDialog can close it whether the request succeeds or
                // fails.
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherNotificationHistoryActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                // Called on success and on failure so the pull header or footer leaves its
                // refreshing state either way.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing or non-array "content" throws JSONException, which is only
                    // printed: the rows, the page number and a pending clear are all left as they
                    // were.
                    JSONArray jsonArray = jsonObject.getJSONArray("content");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<TNotification>>() {}.getType();
                    List<TNotification> tempList = gson.fromJson(jsonArray.toString(), type);
                    if (clear) {    // Clear the old data
                        mNotificationList.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    // Add new data
                    mNotificationList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();

                    mPageNumber++;  // Increase page number
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                // A failure changes neither the list nor mPageNumber, so the next pull asks for
                // the same page again.
                mPullRefreshListView.onRefreshComplete();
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
