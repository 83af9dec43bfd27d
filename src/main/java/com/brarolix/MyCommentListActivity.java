/*
 * Lists the current student's class reviews in a pull-to-refresh list that is fetched from the
 * server one page at a time; tapping a row does nothing. Pulling down sets mPageNumber to 1 and
 * reloads with clear set, which replaces the rows; pulling up appends the page held in
 * mPageNumber. Each successful parse advances the counter by one.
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
import com.brarolix.adapter.MyCommentAdapter;
import com.brarolix.entity.MyComment;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyCommentListActivity extends Activity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    public static final String TAG = MyCommentListActivity.class.getSimpleName();
    private PullToRefreshListView mPullRefreshListView;
    private Dialog mProgressDialog;
    private List<MyComment> mCommentList;
    private MyCommentAdapter mAdapter;
    /**
     * Sent as pageNo on every request. Pull-down sets it to 1 before sending, each successful
     * parse adds one, and a failed request leaves it unchanged.
     */
    private int mPageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_comment_list);
        initTitle();
        mCommentList = new ArrayList<MyComment>();
        mAdapter = new MyCommentAdapter(this, mCommentList);
        initListView();
        // The first load appends page 1 to the empty list; a success moves the counter to 2.
        loadCommentList(false);
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText("我的点评");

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
                startActivity(new Intent(MyCommentListActivity.this, SettingActivity.class));
            }
        });
    }

    // 获取 ListView 对象
    private void initListView() {
        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH turns on pull-down to replace the rows and pull-up to fetch the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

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
        // Reset before the call because loadCommentList always sends mPageNumber; clear only
        // decides whether the old rows are dropped.
        mPageNumber = 1;
        loadCommentList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Update the LastUpdatedLabel
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Appends the page held in mPageNumber; after pages 1 and 2 have loaded, the counter is 3
        // and page 3 is requested.
        loadCommentList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Requests page mPageNumber for the current student. A success appends the parsed comments,
     * first dropping the old rows when clear is true, and then advances the counter.
     */
    private void loadCommentList(final boolean clear) {
        String url = Config.getBaseUrl() + "/student/getClassCommentPage.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        params.addQueryStringParameter("pageNo", String.valueOf(mPageNumber));

        HttpUtils http = new HttpUtils();
        // A cache expiry of 0 keeps xUtils from answering this GET from its cache, so every
        // refresh reaches the server.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(MyCommentListActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                // The loading dialog and the pull indicator close before parsing, so a parse error
                // still ends the refresh animation.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);

                try {
                    // The whole body must be a top-level JSON array; otherwise JSONException is
                    // logged, and the rows and counter stay as they were.
                    JSONArray jsonArray = new JSONArray(result);
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<MyComment>>() {
                    }.getType();
                    List<MyComment> tempList = gson.fromJson(jsonArray.toString(), type);
                    // The old rows are dropped only after the new page has parsed, so a failed
                    // refresh keeps them on screen.
                    if (clear) {
                        mCommentList.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                    mCommentList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();
                    mPageNumber++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                // A failure closes the indicators and only logs the message; nothing is shown to
                // the user.
                mPullRefreshListView.onRefreshComplete();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void dismissDialog() {
        // Checks both for no dialog yet and for a dialog that is already closed, because success
        // and failure callbacks both call this.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
