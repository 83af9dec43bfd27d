/*
 * Shows the current student's classes in a pull-to-refresh list. The list is fetched from the
 * server one page at a time, filtered by a search keyword and a status category, and each row's
 * pay action can start an Alipay payment. Searching, picking a category, pulling down and the
 * first successful payment all call loadClassList(true), which replaces the rows starting from
 * page 1; pulling up calls it with false to append the next page. The category choices come from a
 * separate request sent once in onCreate, and selectCategory hands them to the picker dialog. A
 * payment fetches order parameters from the server, runs PayTask on a worker thread and returns
 * its result to the main thread through SafeHandler.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.common.pay.PayResult;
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
import com.brarolix.adapter.MyClassListAdapter;
import com.brarolix.entity.ClassCategory;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.fragment.DialogClassCategoryFragment;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for row taps, both pull directions, the category dialog's
 * choice and the adapter's pay action, so all of these callbacks run here on the main thread.
 */
public class MyClassListActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, DialogClassCategoryFragment.CategoryListener,
        MyClassListAdapter.MyClassListListener {
    public static final String TAG = MyClassListActivity.class.getSimpleName();
    /**
     * Value of Message.what that PayRunnable posts and that SafeHandler matches to recognise a
     * payment result.
     */
    private static final int SDK_PAY_FLAG = 1;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Loading dialog for the list and pay requests; each onStart overwrites it, so dismissDialog
     * closes only the one created most recently.
     */
    private Dialog mProgressDialog;
    /**
     * Same list instance the adapter was built on; loads change it in place and then call
     * notifyDataSetChanged, so assigning a new list here would detach it from the adapter.
     */
    private List<MyClass> mMyClassList;
    private MyClassListAdapter mAdapter;
    /**
     * Next page to request after the rows shown. A replacing load asks for page 1 and resets it to
     * 1 when that page arrives, and each successful parse advances it by one, so a failed request
     * leaves it unchanged with the rows still shown.
     */
    private int mPageNumber = 1;
    /**
     * Sent as keyWords on every list request, so a search also applies to later pages and
     * refreshes until another search replaces it.
     */
    private String mKeyWords = "";
    /**
     * Sent as status; stays empty until a category is picked, and it matches the empty code of the
     * first picker entry.
     */
    private String mCategory = "";
    /**
     * Picker choices passed to the dialog as its "data" argument; loadClassCategory clears and
     * refills this same list object.
     */
    private ArrayList<ClassCategory> categories = new ArrayList<ClassCategory>();
    private Handler mHandler;
    private ToastHelper mToastHelper;
    /**
     * Set by the first successful payment; SafeHandler calls setPaySuccess only while this is
     * false, so a later success in the same activity shows the toast but does not reload the list.
     */
    private boolean mPaySuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_class_list);
        initTitle();
        // The handler is created here on the main thread, so messages PayRunnable posts from its
        // worker thread are handled on the main thread.
        mHandler = new SafeHandler(this);
        mToastHelper = new ToastHelper(this);
        mMyClassList = new ArrayList<MyClass>();
        mAdapter = new MyClassListAdapter(this, mMyClassList);
        mAdapter.setListener(this);
        initUI();
        // The first load passes false, yet it still asks for page 1 because mPageNumber starts at
        // 1; a success then moves the counter to 2.
        loadClassList(false);
        // Runs as its own asynchronous request, so the picker shows whatever categories have
        // arrived by the time it opens.
        loadClassCategory();
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.my_classes);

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
                startActivity(new Intent(MyClassListActivity.this, SettingActivity.class));
            }
        });
    }

    private void initUI() {
        // init search box
        EditText searchEt = (EditText) findViewById(R.id.et_search);
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a reload; other actions return false
                // and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utils.hideSoftIfPossible(v);
                    // The new text replaces the previous keyword, and the reload keeps the current
                    // category.
                    mKeyWords = v.getText().toString();
                    loadClassList(true);
                    handled = true;
                }
                return handled;
            }
        });

        // init class list
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // The list shows this view whenever the adapter has no rows, for example when a search
        // returns an empty first page.
        mPullRefreshListView.setEmptyView(emptyView);

        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH turns on pull-down, which replaces the rows from page 1, and pull-up, which appends
        // the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    /**
     * select class category
     * 
     * @param view
     */
    public void selectCategory(View view) {
        DialogClassCategoryFragment fragment = new DialogClassCategoryFragment();
        Bundle args = new Bundle();
        // If the category request has not answered yet, the dialog receives only the first entry
        // that loadClassCategory seeds.
        args.putParcelableArrayList("data", categories);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "tag");
    }

    @Override
    public void onItemSelected(ClassCategory category) {
        // The chosen code becomes the status filter; the list reloads from page 1 and keeps the
        // current keyword.
        mCategory = category.code;
        loadClassList(true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Stamps the refresh header with the current date and time in abbreviated form before the
        // reload starts.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        loadClassList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Update the LastUpdatedLabel
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // false appends the page held in mPageNumber; after pages 1 and 2 have loaded, the counter
        // is 3 and page 3 is requested.
        loadClassList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyClass itemMyClass = (MyClass) parent.getItemAtPosition(position);
        // The detail screen receives the row's class id, application id and name as extras.
        Intent intent = new Intent(this, MyClassDetailActivity.class);
        intent.putExtra("class_id", itemMyClass.id);
        intent.putExtra("apply_id", itemMyClass.applyId);
        intent.putExtra("class_name", itemMyClass.name);
        startActivity(intent);
    }

    /**
     * Requests one page of the student's classes with the current keyword and status. When clear
     * is true, it asks for page 1 and, only after that page parses, drops the old rows; when clear
     * is false, it asks for mPageNumber and appends the results.
     */
    private void loadClassList(final boolean clear) {
        String url = Config.getBaseUrl() + "/student/clazzList.do";
        LogUtils.d(TAG, "url=" + url);
        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        params.addQueryStringParameter("keyWords", mKeyWords);
        params.addQueryStringParameter("status", mCategory);
        params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));

        HttpUtils http = new HttpUtils();
        // A cache expiry of 0 keeps xUtils from answering this GET from its cache, so every
        // refresh reaches the server.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(MyClassListActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                // Both the loading dialog and the pull indicator are closed before parsing, so a
                // parse error still ends the refresh animation.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);

                try {
                    // The rows are read from the "content" array of the response object; a
                    // non-JSON body or a missing key throws JSONException, which shows the server
                    // error toast and leaves the rows untouched.
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("content");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<MyClass>>() {
                    }.getType();
                    List<MyClass> tempList = gson.fromJson(jsonArray.toString(), type);
                    if (clear) {
                        mMyClassList.clear();
                        mPageNumber = 1;
                        mAdapter.notifyDataSetChanged();
                    }
                    mMyClassList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();
                    mPageNumber++;
                } catch (JSONException e) {
                    e.printStackTrace();
                    mToastHelper.showToast(R.string.server_error);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                // A failure closes the indicators and only logs the message; nothing is shown to
                // the user.
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void loadClassCategory() {
        // Resets the list to one entry with an empty code before the request, so the picker always
        // offers that choice even if the request fails.
        categories.clear();
        categories.add(new ClassCategory("", "全部"));

        String url = Config.getBaseUrl() + "/student/clazzStatus.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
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
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Each key of the response object becomes a category code, and its string
                    // value becomes the display name.
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = jsonObject.optString(key);
                        ClassCategory category = new ClassCategory();
                        category.code = key;
                        category.name = value;
                        categories.add(category);
                    }
                } catch (JSONException e) {
                    // The JSONObject constructor throws before the loop starts, so a malformed
                    // body leaves only the seeded entry.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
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

    @Override
    public void payNow(String applyId) {
        // Called from the adapter's pay action with the row's application id, which the server
        // request receives as applyId.
        loadPayParamsAndPay(applyId);
    }

    /**
     * Asks the server for the Alipay order string for one application. A response that contains
     * "msg" is treated as a refusal and its text is shown; otherwise the "paras" string goes to
     * PayRunnable on a new thread, because PayTask.pay blocks while the payment screen is open.
     */
    private void loadPayParamsAndPay(String orderId) {
        String url = Config.getBaseUrl() + "/alipay/aliprepayjson.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("applyId", orderId);
        LogUtils.d(TAG, "url=" + url);

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(MyClassListActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    if (jsonObject.has("msg")) {
                        Toast.makeText(MyClassListActivity.this, jsonObject.optString("msg"),
                                Toast.LENGTH_LONG).show();
                    } else {
                        String order = jsonObject.getString("paras");
                        LogUtils.d(TAG, "params=" + order);
                        // 完整的符合支付宝参数规范的订单信息
                        Runnable payRunnable = new PayRunnable(order);
                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                LogUtils.e(TAG, "onFailure msg=" + msg);
            }
        });
    }

    /**
     * Holds the activity through a weak reference; if the activity has been collected when a pay
     * result arrives, the null check drops the message.
     */
    private static class SafeHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public SafeHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }
            switch (msg.what) {
            case SDK_PAY_FLAG: {
                // msg.obj is the raw result string from PayTask.pay; PayResult parses the status
                // out of it.
                String pay_result = (String) msg.obj;
                LogUtils.d(TAG, "pay result=" + pay_result);
                PayResult payResult = new PayResult((String) msg.obj);
                LogUtils.d(TAG, "pay result=" + payResult.toString());
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(mActivity.get(), R.string.pay_success, Toast.LENGTH_SHORT).show();
                    // The cast relies on this handler having been built by MyClassListActivity,
                    // which onCreate does.
                    MyClassListActivity payActivity = (MyClassListActivity) mActivity.get();
                    if (!payActivity.isPaySuccess()) {
                        // setPaySuccess also reloads the list from page 1, and the guard limits
                        // that reload to one per activity.
                        payActivity.setPaySuccess(true);
                    }
                } else {
                    // 判断resultStatus 为非“9000”则代表可能支付失败
                    // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(mActivity.get(), R.string.wait_pay_confirm, Toast.LENGTH_SHORT).show();
                        LogUtils.d(TAG, mActivity.get().getString(R.string.wait_pay_confirm) + " result status[" + resultStatus
                                + "]");
                    } else {
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        Toast.makeText(mActivity.get(), R.string.pay_failure, Toast.LENGTH_SHORT).show();
                        LogUtils.d(TAG, mActivity.get().getString(R.string.pay_failure) + " result status[" + resultStatus + "]");
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * A non-static inner class, so it can pass the activity to PayTask and send its reply through
     * mHandler; it runs on the thread that loadPayParamsAndPay starts.
     */
    class PayRunnable implements Runnable {
        private String order;

        public PayRunnable(String _order) {
            order = _order;
        }

        @Override
        public void run() {
            // 构造PayTask 对象
            PayTask alipay = new PayTask(MyClassListActivity.this);
            // 调用支付接口，获取支付结果
            String result = alipay.pay(order, true);
            // The result goes through mHandler because the toasts and list reload in handleMessage
            // have to run on the main thread.
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    private boolean isPaySuccess() {
        return mPaySuccess;
    }

    private void setPaySuccess(boolean success) {
        // Setting the flag also starts a replacing reload, so this must be called on the main
        // thread, as SafeHandler does.
        this.mPaySuccess = success;
        loadClassList(true);
    }
}
