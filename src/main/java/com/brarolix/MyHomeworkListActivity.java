/*
 * Lists the current student's homework for one class, page by page, from a paged GET whose
 * "content" array Gson turns into SHomework items. A pull-down, a RESULT_OK from the detail screen
 * and a successful delete each reload page 1 and replace the list. The first load and each pull-up
 * append the page held in mPageNumber. Tapping an item opens its detail screen, and the adapter's
 * delete callback asks for confirmation before POSTing the delete. Each request shows a loading
 * dialog kept in mProgressDialog, and the list requests also end the pull-to-refresh indicator.
 */
package com.brarolix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.brarolix.adapter.MyHomeworkAdapter;
import com.brarolix.entity.Organization;
import com.brarolix.entity.SHomework;
import com.brarolix.entity.XUser;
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

/**
 * 我的作业列表
 */
public class MyHomeworkListActivity extends Activity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, MyHomeworkAdapter.MyHomeworkCallback {

    public static final String TAG = MyHomeworkListActivity.class.getSimpleName();

    /**
     * Request code for the detail screen; onActivityResult does not check it, so any RESULT_OK
     * reloads.
     */
    private static final int REQUEST_DETAIL = 100;

    /**
     * Class id from the "class_id" extra, sent as classId on each list request.
     */
    private String mClassId;

    private PullToRefreshListView mPullRefreshListView;

    private MyHomeworkAdapter mAdapter;

    /**
     * Backing list handed to the adapter; it is changed only in the list request's onSuccess.
     */
    private List<SHomework> mHomeworkList;

    /**
     * This is the page to request next and starts at 1. It only goes up after a reply with a
     * "content" array. A replacing load (pull-down, the detail screen returning RESULT_OK, a
     * delete) asks for page 1 and resets it to 1 when that page arrives.
     */
    private int mPageNumber = 1;

    private Dialog mProgressDialog;

    private ToastHelper mToastHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_homework_list);

        mClassId = getIntent().getStringExtra("class_id");
        // A missing or empty extra becomes "", so classId is always sent as a string.
        mClassId = TextUtils.isEmpty(mClassId) ? "" : mClassId;

        mToastHelper = new ToastHelper(this);

        initTitle();

        mHomeworkList = new ArrayList<SHomework>();
        mAdapter = new MyHomeworkAdapter(this, mHomeworkList);
        // Registers this activity so the adapter's delete action reaches onDeleteHomework.
        mAdapter.setMyHomeworkCallback(this);

        initListView();

        // The first load appends page 1 to the empty list, which leaves mPageNumber at 2 on
        // success.
        loadHomeworkList(false);
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.my_homework);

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
                startActivity(new Intent(MyHomeworkListActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * 初始化列表视图
     */
    private void initListView() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which fetches the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The label shows the time the pull began, not the time the data arrives.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        loadHomeworkList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        loadHomeworkList(false);
    }

    /**
     * 删除
     *
     * @param id
     */
    @Override
    public void onDeleteHomework(final String id) {
        // Goes through a confirmation dialog; nothing is sent unless OK is pressed.
        delete(id);
    }

    private void delete(final String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("删除当前作业？");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteHomework(id);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the list view's adapter at the tapped position; its id is passed as
        // "homework_id" for the detail screen to load.
        SHomework homework = (SHomework) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, MyHomeworkDetailActivity.class);
        intent.putExtra("homework_id", homework.id);
        startActivityForResult(intent, REQUEST_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The detail screen returns RESULT_OK after the answering screen reports success, so
            // page 1 is reloaded and replaces the old items.
            loadHomeworkList(true);
        }
    }

    /**
     * 根据班级ID加载作业列表
     */
    private void loadHomeworkList(final boolean clear) {
        String url = Config.getBaseUrl() + "/student/stuWorkList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        params.addQueryStringParameter("classId", mClassId);
        // A pull-up sends whatever mPageNumber holds when the request starts. Two overlapping
        // pull-ups can both ask for the same page.
        params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));

        HttpUtils http = new HttpUtils();
        // An expiry of 0 means every page request reaches the server instead of the cache.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(MyHomeworkListActivity.this,
                        true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                // The pull indicator ends before parsing, so it also stops when the reply fails to
                // parse.
                mPullRefreshListView.onRefreshComplete();

                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);

                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray array = object.optJSONArray("content");
                    // Without a "content" array, the list and mPageNumber stay as they were, even
                    // for a replacing load.
                    if (array == null) {
                        mToastHelper.showToast("没有作业信息");
                    } else {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<SHomework>>() {
                        }.getType();
                        List<SHomework> tempList = gson.fromJson(array.toString(), type);
                        // A replacing load empties the list only once page 1 has arrived, so a
                        // failed reload keeps the old items visible. Example: after two pages,
                        // mPageNumber is 3. A pull-down asks for page 1, resets the counter to 1
                        // here and ends at 2.
                        if (clear) {
                            mHomeworkList.clear();
                            mPageNumber = 1;
                            mAdapter.notifyDataSetChanged();
                        }
                        mHomeworkList.addAll(tempList);
                        mAdapter.notifyDataSetChanged();
                        // Incremented even when the page is empty, so a pull-up after an empty
                        // page asks for the next page number.
                        mPageNumber++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mToastHelper.showToast(R.string.server_error);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                // Failure also ends the indicator so the list can be pulled again; no toast is
                // shown.
                mPullRefreshListView.onRefreshComplete();

                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * 删除作业
     */
    private void deleteHomework(final String reWorkId) {
        String url = Config.getBaseUrl() + "/student/stuReWorkdelete.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        // The id from the adapter callback is sent as reWorkId in a POST.
        params.addQueryStringParameter("reWorkId", reWorkId);

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(MyHomeworkListActivity.this,
                        true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();

                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);

                try {
                    JSONObject object = new JSONObject(result);
                    // optBoolean gives false when "result" is missing or not readable as a
                    // boolean, which counts as a failed delete.
                    boolean succeed = object.optBoolean("result");
                    if (succeed) {
                        mToastHelper.showToast("删除成功");
                        // Reloading page 1 removes the deleted entry. This shows a new loading
                        // dialog after the one above was dismissed.
                        loadHomeworkList(true);
                    } else {
                        mToastHelper.showToast("删除失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mToastHelper.showToast(R.string.server_error);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Failure closes the dialog and logs only; the list is left unchanged.
                dismissDialog();

                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void dismissDialog() {
        // Shared by both requests; mProgressDialog holds the dialog from the most recent onStart,
        // so that is the one closed here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
