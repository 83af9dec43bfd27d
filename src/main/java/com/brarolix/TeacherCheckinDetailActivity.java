/*
 * Shows the attendance record of one roll-call session as a pull-to-refresh list, lets the teacher
 * toggle each student's state, and posts every state back to the server. onCreate reads the
 * session and class ids from the launching Intent, builds the title bar and list, then fetches the
 * rows with a GET to signStudentList.do. The fetched rows go into mDetailList, which is the same
 * list the adapter displays. Row taps and the select/deselect handlers change selection through
 * the adapter and refresh the count in the title. commit turns all rows into one record string and
 * POSTs it to signEdit.do; on success the activity returns RESULT_OK and closes.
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
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.TeacherCheckinDetailAdapter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.entity.TCheckinDetail;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TeacherCheckinDetailActivity extends Activity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    public static final String TAG = TeacherCheckinDetailActivity.class.getSimpleName();
    public static final String SELECTED_CLASSES = "selected_classes";
    private PullToRefreshListView mPullRefreshListView;
    private TeacherCheckinDetailAdapter mAdapter;
    private TextView mTitleTv;
    /**
     * Same instance the adapter was built with in initListView, so changing it and then calling
     * notifyDataSetChanged is how the view is updated; it must exist before any load callback
     * runs.
     */
    private List<TCheckinDetail> mDetailList;
    /**
     * Holds the latest loading dialog; each request's onStart replaces it, and dismissDialog
     * closes only the one currently held.
     */
    private Dialog mProgressDialog;
    /**
     * mMainId identifies the session for both requests, while mClassId is sent only with the edit
     * request.
     */
    private String mMainId, mClassId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_checkin_detail_list);
        Intent intent = getIntent();
        // These extras are passed unchanged into the request parameters.
        mMainId = intent.getStringExtra("main_id");
        mClassId=intent.getStringExtra("class_id");
        // initListView must run before loadDetailList, because the success callback writes into
        // mDetailList and mAdapter, which it creates.
        initTitle();
        initListView();
        loadDetailList(false);
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mTitleTv.setText("到课详情");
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
                startActivity(new Intent(TeacherCheckinDetailActivity.this, SettingActivity.class));
            }
        });
    }

    private void initListView() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH enables pull-down and pull-up, which reach onPullDownToRefresh and
        // onPullUpToRefresh respectively.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        mDetailList = new ArrayList<TCheckinDetail>();
        mAdapter = new TeacherCheckinDetailAdapter(TeacherCheckinDetailActivity.this, mDetailList);
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Current date and time in abbreviated form, shown as the last-updated text under the pull
        // header.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // true makes a successful response replace the rows instead of being appended after them.
        loadDetailList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // The list is not paged, so pull-up also replaces the rows rather than appending a copy.
        loadDetailList(true);
    }

    /**
     * Selection counting is done by the adapter; for example 12 selected out of 30 rows gives the
     * title "到课详情(12/30)".
     */
    public void updateTitle() {
        int selectedNum = mAdapter.getSelectedCount();
        mTitleTv.setText("到课详情(" + selectedNum + "/" + mAdapter.getCount() + ")");
    }

    /**
     * Takes a View so it can serve as a click handler; the title is refreshed because the selected
     * count has changed.
     */
    public void selectAll(View view) {
        mAdapter.selectAll();
        updateTitle();
    }

    public void deselectAll(View view) {
        mAdapter.deselectAll();
        updateTitle();
    }

    /**
     * Every row is sent, not only the changed ones, as "studentId,flag;" with flag 1 only when
     * statusName is exactly "已到" and 0 otherwise. For example, rows (s1, "已到") and (s2, any other
     * status) give "s1,1;s2,0;". An empty list sends an empty string.
     */
    public void commit(View view) {
        List<TCheckinDetail> checkinDetailList = mAdapter.getAllItems();
        int size=checkinDetailList.size();;
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<size;i++){
            TCheckinDetail detail=checkinDetailList.get(i);
            //  studentid,0;studentId,1;
            sb.append(detail.studentId).append(",").append("已到".equals(detail.statusName) ? "1" : "0").append(";");
        }
        editCheckin(sb.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is fetched through the AdapterView, not by indexing mDetailList with position;
        // the adapter then flips that row's state.
        TCheckinDetail detail = (TCheckinDetail) parent.getItemAtPosition(position);
        mAdapter.toggleItemState(detail);
        updateTitle();
    }

    /**
     * clear is false only for the first load in onCreate, when the list is still empty.
     */
    private void loadDetailList(final boolean clear) {
        String requestUrl = Config.getBaseUrl() + "/teacher/signStudentList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("mainId", mMainId);
        HttpUtils http = new HttpUtils();
        // Expiry 0 keeps xUtils from answering this GET from its response cache, so each refresh
        // reaches the server.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, requestUrl, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCheckinDetailActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                // Ends the pull animation; it is also called in onFailure so that the header or
                // footer does not stay in its loading state.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                Gson gson = new Gson();
                Type listType = new TypeToken<List<TCheckinDetail>>() {
                }.getType();
                // This endpoint returns a bare JSON array of TCheckinDetail, not an object with a
                // "content" array. Any other body (an error object, an empty body) keeps the rows.
                List<TCheckinDetail> temp = null;
                try {
                    temp = gson.fromJson(result, listType);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (temp == null) {
                    return;
                }
                // Clearing only after a successful parse means a bad response never leaves an
                // empty list.
                if (clear) {
                    mDetailList.clear();
                    mAdapter.notifyDataSetChanged();
                }
                mDetailList.addAll(temp);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the rows and title stay as they were and nothing is shown to the
                // user.
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Every value travels as a query-string parameter of the POST. Any successful HTTP response
     * counts as saved: the body is only logged. A failure leaves the screen open so commit can be
     * tried again.
     */
    private void editCheckin(String studentRecords) {
        String requestUrl = Config.getBaseUrl() + "/teacher/signEdit.do";
        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("clazzId", mClassId);
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("mainId", mMainId);
        params.addQueryStringParameter("studentRecords", studentRecords);
        LogUtils.d(TAG, "studentRecords " + studentRecords);
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, requestUrl, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCheckinDetailActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                // TeacherCheckinHistoryListActivity starts this screen for a result and reloads
                // its first page when it gets RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Checks for null because no request may have started yet, and checks isShowing so a dialog
     * that is already closed is not dismissed again.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
