/*
 * Shows the current student's notifications as a paged pull-to-refresh list and opens a detail
 * screen for a tapped row. onCreate builds the list and adapter, then loads the first page.
 * Pulling down asks for page 1 to replace the rows, and pulling up asks for mPageNumber to append
 * to them. Each load sends a GET with site id, student id and page number, shows a loading dialog
 * while it is pending, and on a parsed response adds the "content" array to the list the adapter
 * draws from. Success and failure both close the dialog and end the refresh indicator.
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

public class MyNotificationActivity extends Activity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	public final static String TAG = MyNotificationActivity.class
			.getSimpleName();

	/**
	 * The adapter is given this same list object in onCreate, so rows change by editing it in
	 * place and calling notifyDataSetChanged. Assigning a new list to this field would leave the
	 * adapter drawing the old one.
	 */
	private List<Notification> mNotificationList;
	private PullToRefreshListView mPullRefreshListView;
	private NotificationAdapter mAdapter;
	/**
	 * This is the next page to request after the rows shown. It starts at 1, and a pull-down reload
	 * sets it back to 1 when its page arrives. It advances only after a response parses, so a failed
	 * or unparsable request leaves it with the rows still shown.
	 */
	private int mPageNumber = 1;
	/**
	 * Each request's onStart overwrites this field, so dismissDialog closes only the dialog from
	 * the latest request.
	 */
	private Dialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_notification);

		initTitle();
		// The list and adapter must exist before initListView, because initListView attaches
		// mAdapter to the list view.
		mNotificationList = new ArrayList<Notification>();
		mAdapter = new NotificationAdapter(this, mNotificationList);
		initListView();
		// On this first load the list is empty and mPageNumber is 1, so page 1 is requested and
		// appended. After it parses, mPageNumber becomes 2.
		loadNotificationList(false);
	}

	private void initTitle() {
		((TextView) findViewById(R.id.tv_title))
				.setText(R.string.my_notifications);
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
				startActivity(new Intent(MyNotificationActivity.this,
						SettingActivity.class));
			}
		});
	}

	private void initListView() {
		// setup list view.
		TextView emptyView = (TextView) findViewById(R.id.empty_view);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// The empty view shows whenever the adapter has no rows, for example before the first page
		// arrives or after an empty "content" array.
		mPullRefreshListView.setEmptyView(emptyView);
		mPullRefreshListView.setOnRefreshListener(this);
		// BOTH turns on both gestures: pull-down reaches onPullDownToRefresh (reload) and pull-up
		// reaches onPullUpToRefresh (next page).
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		LogUtils.d(TAG,
				"actualListView.getDividerHeight()="
						+ actualListView.getDividerHeight());

		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(this);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The label records when this pull started, because it is set before the request is sent
		// rather than when the response arrives.
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		loadNotificationList(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		loadNotificationList(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reading the row through the parent view resolves the position against what the list view
		// shows, including any header rows the pull-to-refresh list adds.
		Notification notification = (Notification) parent
				.getItemAtPosition(position);

		Intent intent = new Intent(this, NotificationDetailActivity.class);
		// The whole Notification goes as a Parcelable extra, which lets the detail screen fill its
		// fields before its own request returns.
		intent.putExtra("notification", notification);
		startActivity(intent);
	}

	private void loadNotificationList(final boolean clear) {
		String url = Config.getBaseUrl() + "/student/noticeList.do";

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("siteId",
				Organization.getSiteId(MyNotificationActivity.this));
		params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
		// A replacing load asks for page 1.
		params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));

		HttpUtils http = new HttpUtils();
		// With a cache expiry of 0, each GET goes to the server instead of reusing an earlier
		// response, so a reload can see new notifications.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtils.d(TAG, "onStart");
						mProgressDialog = Utils
								.createAndShowLoadingDialog(
										MyNotificationActivity.this, true);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismissDialog();
						// Ending the refresh here and in onFailure keeps the list from staying in
						// its refreshing state whatever the outcome.
						mPullRefreshListView.onRefreshComplete();

						String result = responseInfo.result;

						LogUtils.d(TAG, "onSuccess result=" + result);

						try {
							// The body must be a JSON object with a "content" array. A non-object
							// body or a missing key throws JSONException, which is caught below,
							// so the rows and mPageNumber stay as they were.
							JSONObject data = new JSONObject(result);
							JSONArray jsonArray = data
									.getJSONArray("content");
							Gson gson = new Gson();
							List<Notification> tempList = gson.fromJson(
									jsonArray.toString(),
									new TypeToken<List<Notification>>() {
									}.getType());

							// The list is cleared, and the page number reset, only once the new page
							// has arrived. Until then the old rows stay visible, and a failed reload
							// keeps them with their page number.
							if (clear) {
								mNotificationList.clear();
								mPageNumber = 1;
								mAdapter.notifyDataSetChanged();
							}

							mNotificationList.addAll(tempList);
							mAdapter.notifyDataSetChanged();
							// Worked example: after pages 1 and 2 are appended, this value is 3. A
							// pull-down reload then resets it to 1 in the block above and this
							// step makes it 2, so the next pull-up asks for page 2.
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

	private void dismissDialog() {
		// The check lets this run harmlessly when no dialog was created or the dialog is already
		// closed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
