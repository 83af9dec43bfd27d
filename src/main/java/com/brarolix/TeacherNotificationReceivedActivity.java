/*
 * Shows a paged, pull-to-refresh list of received notifications fetched over HTTP, and opens a
 * detail screen for a tapped item. onCreate builds an empty list shared with the adapter, wires
 * the list view and requests the first page. Pulling down resets the page counter to 1 and clears
 * the list on success. Pulling up requests the next page and appends to the list. Each parsed
 * response updates the shared list, notifies the adapter and advances mPageNumber, so the counter
 * holds the next page to fetch.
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
import com.brarolix.adapter.NotificationAdapter;
import com.brarolix.entity.Notification;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as both the item-click listener and the two-way refresh listener
 * of the pull-to-refresh list.
 */
public class TeacherNotificationReceivedActivity extends Activity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    public static final String TAG = TeacherNotificationReceivedActivity.class.getSimpleName();

    private PullToRefreshListView mPullRefreshListView;
    /**
     * Backs the adapter. It is changed in place, never reassigned, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<Notification> mNotificationList;

    /**
     * Assigned in each request's onStart and closed through dismissDialog on success or failure.
     */
    private Dialog mProgressDialog;
    /**
     * The page number to request next, starting at 1. After the first load it is 2, so a pull-up
     * asks for page 2 and then moves it to 3.
     */
    private int mPageNumber = 1;
    private NotificationAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_notification_received);

        initTitle();

        mNotificationList = new ArrayList<Notification>();
        mAdapter = new NotificationAdapter(this, mNotificationList);

        initListView();

        // Passes clear as false because the list is still empty at this point.
        loadNotificationList(false);
    }

    private void initTitle() {
        TextView titleTv = (TextView) this.findViewById(R.id.tv_title);
        titleTv.setText("我收到的通知");

        ImageView backIv = (ImageView) this.findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) this.findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);

        backIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TeacherNotificationReceivedActivity.this.finish();
            }
        });

        settingIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(TeacherNotificationReceivedActivity.this,
                        SettingActivity.class));
            }
        });

    }

    private void initListView() {
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setEmptyView(emptyView);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH allows pulling at either end: the top calls onPullDownToRefresh and the bottom
        // calls onPullUpToRefresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Resets the counter before loading so the request asks for page 1, and clear=true
        // replaces the old rows rather than appending to them.
        mPageNumber = 1;
        loadNotificationList(true);

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Uses mPageNumber unchanged. A failed request never advances it, so the next pull-up
        // retries the same page.
        loadNotificationList(false);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the item up through the parent instead of indexing mNotificationList, so any
        // header rows the list adds do not shift positions.
        Notification notification = (Notification) parent.getItemAtPosition(position);
        Intent intent = new Intent(TeacherNotificationReceivedActivity.this,
                NotificationDetailActivity.class);
        intent.putExtra("notification", notification);
        startActivity(intent);

    }

    private void loadNotificationList(final boolean clear) {
        String url = Config.getBaseUrl() + "/student/noticeList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        params.addQueryStringParameter("pageNo", String.valueOf(mPageNumber));

        HttpUtils http = new HttpUtils();
        // Sets the cache expiry to zero so repeated GETs for the same URL and page reach the
        // server instead of returning a cached body.
        http.configCurrentHttpCacheExpiry(0L);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(
                        TeacherNotificationReceivedActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                // Ends the refresh animation on every completed request, as onFailure does too, so
                // the list does not stay stuck in the loading state.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Throws JSONException if the body is not an object or has no "content" array.
                    // The catch below then leaves both the list and the page counter unchanged.
                    JSONArray jsonArray = jsonObject.getJSONArray("content");
                    Gson gson = new Gson();
                    List<Notification> tempList = gson.fromJson(jsonArray.toString(),
                            new TypeToken<List<Notification>>() {
                            }.getType());

                    // Only a pull-down refresh clears the rows. The initial load and pull-up loads
                    // append.
                    if (clear) {
                        mNotificationList.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    mNotificationList.addAll(tempList);

                    mAdapter.notifyDataSetChanged();

                    // Advanced only after a successful parse, so it tracks the pages already
                    // shown.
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
     * Checks for null because the dialog exists only once a request has reached onStart.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
