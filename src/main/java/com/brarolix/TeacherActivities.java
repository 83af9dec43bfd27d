/*
 * Shows the current Dean's activities as a paged list that is refreshed by pulling down and
 * extended by pulling up. Both gestures stamp the last-updated label and call loadActivityList.
 * Pull-down asks for page 1 and replaces the items, while pull-up asks for mPageNumber and
 * appends. mPageNumber and mActivityList change only after a successful, parseable response, which
 * also advances the page for the next pull-up. The filter callback only echoes the chosen filter's
 * name as a toast.
 */
package com.brarolix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.brarolix.adapter.TeacherActivitiesAdapter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.IFilter;
import com.brarolix.entity.ItemTeacherActivity;
import com.brarolix.entity.Organization;
import com.brarolix.fragment.DialogFilterFragment;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的活动
 */
public class TeacherActivities extends FragmentActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, DialogFilterFragment.FilterSelectedListener {

    public static final String TAG = TeacherActivities.class.getSimpleName();

    private ToastHelper mToastHelper;

    private PullToRefreshListView mPullRefreshListView;
    private TeacherActivitiesAdapter mAdapter;
    private List<ItemTeacherActivity> mActivityList;

    /**
     * Next page to request on pull-up; it is 1 before any load and afterwards one past the last
     * page received. After the first load of page 1 it is 2; a pull-up then requests page 2 and
     * leaves it at 3.
     */
    private int mPageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_activities);

        initTitle();

        mToastHelper = new ToastHelper(this);

        mActivityList = new ArrayList<>();
        // The adapter wraps this same list before initListView binds it, so changes to
        // mActivityList show up after notifyDataSetChanged.
        mAdapter = new TeacherActivitiesAdapter(this, mActivityList);
        initListView();
        // With clear false and mPageNumber at 1, the first page is fetched without clearing
        // anything.
        loadActivityList(false);
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.my_activity);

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
                startActivity(new Intent(TeacherActivities.this, SettingActivity.class));
            }
        });
    }

    @Override
    public void onFilterSelected(IFilter filter, int filterType) {
        mToastHelper.showToast(filter.getName());
    }

    private void initListView() {
        TextView emptyView = (TextView) findViewById(R.id.empty_view);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Shown while the adapter has no rows, for example before the first response or when the
        // server returns nothing.
        mPullRefreshListView.setEmptyView(emptyView);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH enables both gestures, so onPullDownToRefresh and onPullUpToRefresh are both
        // reachable.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The current date and time in abbreviated form become the last-updated text in the pull
        // header.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),  DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // pageNo=1 is sent. Old items and the page number are reset only when the response
        // arrives, so after a failed reload the previous list and its next page stay.
        loadActivityList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),  DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // Appends the page numbered mPageNumber to the items already shown.
        loadActivityList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * The query carries userId, siteId and pageNo; pageNo is 1 whenever clear is true, whatever
     * mPageNumber holds.
     */
    private void loadActivityList(final boolean clear) {
        String url = Config.getBaseUrl() + "/teacher/techActivityList.do";

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Called first on success, as on failure, so the pull indicator stops even when
                // the body cannot be parsed.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.optJSONArray("content");
                    // response without a "content" list carries no items
                    if (jsonArray == null) {
                        return;
                    }
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ItemTeacherActivity>>() {}.getType();
                    List<ItemTeacherActivity> tempList = gson.fromJson(jsonArray.toString(), type);

                    if (clear) {
                        mActivityList.clear();
                        // Resetting to 1 before the increment below leaves 2, the page that
                        // follows the page 1 just loaded.
                        mPageNumber = 1;
                    }
                    mActivityList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();
                    // This advances even for an empty page: an empty "content" list received for
                    // page 3 still moves the counter to 4.
                    mPageNumber++;
                } catch (JSONException e) {
                    // A body that is not a JSON object leaves both the list and the page number as
                    // they were.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure nothing but the indicator changes, so the next pull-up retries the
                // same page.
                mPullRefreshListView.onRefreshComplete();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }
}
