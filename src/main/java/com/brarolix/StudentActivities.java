/*
 * Lists the current student's activities page by page in a pull-to-refresh list. A pull-down
 * reloads page 1 and replaces the rows, and a pull-up fetches the page in mPageNumber and appends
 * it. Both go through loadStudentActivityList, which mutates mMyActivityList, the list the adapter
 * also holds. It also ends the refresh spinner on both success and failure. Row taps do nothing,
 * and a chosen filter only shows its name in a toast.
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
import com.brarolix.adapter.StudentActivitiesAdapter;
import com.brarolix.entity.IFilter;
import com.brarolix.entity.ItemMyActivity;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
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

public class StudentActivities extends FragmentActivity
        implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
        DialogFilterFragment.FilterSelectedListener
{
    public static final String TAG = StudentActivities.class.getSimpleName();
    /**
     * Page number sent on the next pull-up. It starts at 1 and advances only after a successful
     * parse. A pull-down asks for page 1 and resets it to 1 when that page arrives.
     */
    private int mPageNumber = 1;

    private PullToRefreshListView mPullRefreshListView;
    /**
     * The same list object is given to the adapter, so loads change it in place and must not
     * replace it.
     */
    private List<ItemMyActivity> mMyActivityList;
    private StudentActivitiesAdapter mAdapter;
    private ToastHelper mToastHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_activities);

        // 标题栏
        initTitle();

        mToastHelper = new ToastHelper(this);
        mMyActivityList = new ArrayList<ItemMyActivity>();
        mAdapter = new StudentActivitiesAdapter(this, mMyActivityList);
        // 初始化列表
        initListView();
        // 加载我的活动列表
        loadStudentActivityList(false);
    }

    private void initTitle()
    {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.my_activity);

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
                startActivity(new Intent(StudentActivities.this, SettingActivity.class));
            }
        });
    }

    /**
     * Only shows the filter's name; the type argument is ignored and the list is not reloaded.
     */
    @Override
    public void onFilterSelected(IFilter filter, int type)
    {
        mToastHelper.showToast(filter.getName());
    }

    /**
     * mAdapter must already exist, as onCreate ensures by creating it before this call.
     */
    private void initListView()
    {
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // 空视图
        mPullRefreshListView.setEmptyView(emptyView);
        // 注册下拉和上拉监听
        mPullRefreshListView.setOnRefreshListener(this);
        // 支持下拉和上拉
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // The adapter and the item listener go on the inner ListView that the pull-to-refresh
        // wrapper holds.
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());

        // 给适配器指定数据
        actualListView.setAdapter(mAdapter);
        // 注册ListView子view点击事件
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // UI下拉刷新lastUpdateTv的文本
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // The label shows the current date and time in abbreviated form.
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // true asks for page 1 and replaces the rows once that page arrives.
        loadStudentActivityList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // UI上拉加载lastUpdateTv的文本
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // false asks for mPageNumber and appends its rows.
        loadStudentActivityList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }


    /**
     * Sends studentId, siteId and pageNo. For example, with pages 1 and 2 loaded, a pull-up sends
     * pageNo 3. A pull-down sends pageNo 1; after that page arrives, the list holds page 1 alone
     * and the next pull-up asks for page 2.
     */
    private void loadStudentActivityList(boolean clear)
    {
        String baseUrl = Config.getBaseUrl();
        String api = "/student/stuActivityList.do";
        String url = baseUrl + api;

        XUser user = XUser.getCurrentUser();
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("studentId", user.id);
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        // A refresh ignores mPageNumber here and changes it only after its reply parses.
        params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>()
                {
                    @Override
                    public void onStart()
                    {
                        LogUtils.d(TAG, "onStart");

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading)
                    {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        // The spinner is ended first, so it stops even when the parse below
                        // throws.
                        mPullRefreshListView.onRefreshComplete();
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);

                        try
                        {
                            JSONObject object = new JSONObject(result);
                            // Expects an object whose "content" field is the page's array of
                            // activities; without it (an error reply) getJSONArray throws.
                            JSONArray jsonArray = object.getJSONArray("content");
                            Gson gson = new Gson();
                            final Type type = new TypeToken<List<ItemMyActivity>>()
                            {
                            }.getType();
                            List<ItemMyActivity> tempList
                                    = gson.fromJson(jsonArray.toString(), type);

                            // 下拉刷新时清空旧数据
                            if (clear)
                            {
                                // Old rows are cleared only after the new page has parsed, so a
                                // failed refresh keeps them.
                                mMyActivityList.clear();
                                // 重置页码
                                mPageNumber = 1;
                            }

                            mMyActivityList.addAll(tempList);
                            mAdapter.notifyDataSetChanged();
                            // Advances after every parsed page, including an empty one. For
                            // example, after pages 1 and 2 load it is 3. A pull-down's page then
                            // resets it to 1 and makes it 2.
                            mPageNumber++;
                        }
                        catch (JSONException e)
                        {
                            // A bad reply is only logged; rows and page number stay unchanged, so
                            // the next pull-up asks for the same page again.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        // The page number is left unchanged, so the same page is requested next
                        // time.
                        mPullRefreshListView.onRefreshComplete();
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }
}
