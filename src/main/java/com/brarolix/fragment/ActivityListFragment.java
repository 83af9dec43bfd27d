/*
 * Shows a paged list of activities fetched from the portal and opens a chosen one in a web view
 * that is already logged in. Pulling down resets the page to 1 and replaces the list, while
 * pulling up and the first load when the view is created append the next page. The page counter,
 * the list and its adapter are shared by the refresh callbacks and the request callback, and the
 * counter only advances after a page has been parsed. Tapping an item either sends the visitor to
 * the login screen or builds a form body from the stored student or dean details.
 */
package com.brarolix.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.brarolix.LoginActivity;
import com.brarolix.R;
import com.brarolix.WebViewActivity;
import com.brarolix.adapter.ActivityListAdapter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.ItemActivityList;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener{

    private static final String TAG = ActivityListFragment.class.getSimpleName();
    private PullToRefreshListView mPullRefreshListView;
    private List<ItemActivityList> mActivityList;
    private ActivityListAdapter mAdapter;
    private ToastHelper mToastHelper;
    private Dialog mProgressDialog;
    /**
     * Next page to request. It starts at 1, is reset to 1 by pull-down, and goes up by one after
     * each page that parses.
     */
    private int mPageNumber = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToastHelper = new ToastHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activity_list, container, false);
        // Must run here, before onViewCreated starts the first load, because the request callbacks
        // use the list view and adapter set up in initListView.
        initListView(v);
        return v;
    }

    @Override
    public void onClick(View v) {
        LogUtils.d(TAG, "onClick");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads the first page and appends it to the list that initListView left empty.
        loadActivityList(false);
    }

    private void initListView(View view) {
        TextView emptyView = (TextView) view.findViewById(R.id.empty_view);
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setEmptyView(emptyView);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH enables pull-down, which reloads from page 1, and pull-up, which fetches the next
        // page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        // The adapter holds this same list, so the fragment edits it in place and calls
        // notifyDataSetChanged instead of replacing it.
        mActivityList = new ArrayList<ItemActivityList>();
        mAdapter = new ActivityListAdapter(getActivity(), mActivityList);
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Reset before the request so page 1 is fetched; the old items are only cleared once that
        // page arrives.
        mPageNumber = 1;
        loadActivityList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // No reset here. For example, after pages 1 and 2 have loaded the counter is 3, so page 3
        // is requested.
        loadActivityList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When neither a user nor a dean is logged in, the login screen opens set to the student
        // type and no item is opened.
        if(!XUser.hasLogin()){
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("login_type", Config.LOGIN_TYPE_STUDENT);
            startActivity(intent);
        }else{
            ItemActivityList activityItem = (ItemActivityList) parent.getItemAtPosition(position);
            String baseUrl = "http://" + activityItem.domain + "/login_commit.do";
            String username;
            String password;
            // Any stored type other than student, teacher included, takes the dean branch and uses
            // Dean's name and mobile.
            if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
                username = XUser.getCurrentUser().name;
                password = XUser.getCurrentUser().cellPhone;
            }else{
                username = Dean.getCurrentDean().name;
                password = Dean.getCurrentDean().mobile;
            }
            String postData = "";
            try {
                // The name is percent-encoded as gb2312 and then lowercased, which lowercases both
                // the escape digits (%D5 becomes %d5) and any ASCII letters, e.g. "Tom" becomes
                // "tom". String.valueOf turns a null password or goUrl into the text "null".
                username = URLEncoder.encode(username, "gb2312").toLowerCase();
                postData = "username=" + username
                        + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8")
                        + "&goUrl=" + URLEncoder.encode(String.valueOf(activityItem.goUrl), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If an encoding is unavailable, postData stays empty and the web view still opens
                // with that empty body.
                e.printStackTrace();
            }
            LogUtils.d(TAG, "url is " + baseUrl);
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // The log-in goes in a POST body, so the password stays out of the address and the logs.
            intent.putExtra("url", baseUrl);
            // The body is percent-encoded ASCII by this point, so the default charset used by
            // getBytes does not change it.
            intent.putExtra("postData", postData.getBytes());
            startActivity(intent);
        }

    }

    private void loadActivityList(final boolean clear) {
        String url = Config.getBaseUrl()+"/portal/activityList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));
        params.addQueryStringParameter("pageNo", String.valueOf(mPageNumber));
        HttpUtils http = new HttpUtils();
        // A cache expiry of 0 makes each request go to the server instead of reusing a cached
        // reply for the same page address.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // Kept in a field so dismissDialog can close it when the request ends,
                        // whether it succeeds or fails.
                        mProgressDialog = Utils.createAndShowLoadingDialog(getActivity(), true);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        dismissDialog();
                        // Stops the pull indicator whether or not the body parses.
                        mPullRefreshListView.onRefreshComplete();
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result="+result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A msg reply is toasted and leaves the list and the page counter
                            // unchanged, so the next pull-up asks for the same page again.
                            if(jsonObject.has("msg")) {
                                mToastHelper.showToast(jsonObject.optString("msg"));
                            } else {
                                JSONArray jsonArray = jsonObject.getJSONArray("content");
                                Gson gson = new Gson();
                                List<ItemActivityList> tempList =
                                        gson.fromJson(jsonArray.toString(), new TypeToken<List<ItemActivityList>>() {
                                        }.getType());
                                // The old items are cleared only after a good parse, so a failed
                                // refresh leaves them on screen.
                                if(clear) {
                                    mActivityList.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                mActivityList.addAll(tempList);
                                mAdapter.notifyDataSetChanged();

                                // The counter moves on even when the page is empty, so each
                                // further pull-up asks for a later page.
                                mPageNumber++;
                            }
                        } catch (JSONException e) {
                            // A missing content array or bad JSON leaves the list and the counter
                            // as they were, with no message to the user.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dismissDialog();
                        // A network failure also ends the pull gesture and leaves the page counter
                        // unchanged.
                        mPullRefreshListView.onRefreshComplete();
                        LogUtils.d(TAG,"onFailure "+msg);
                    }

                });
    }



    private void dismissDialog() {
        // Guards against no dialog having been created yet and against one that is already closed.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
