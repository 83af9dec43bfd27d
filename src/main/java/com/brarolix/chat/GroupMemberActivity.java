/*
 * Lists the members of one group whose id and title arrive as intent extras. onCreate binds an
 * adapter over mMemberList, then fetchGroupMember sends the site id and group id to the group user
 * list endpoint. On code "200" the result array is parsed with Gson and appended to that same list
 * before the adapter is refreshed. A loading dialog opened in onStart is closed by dismissDialog
 * on success and on failure, and failure also shows a network error toast.
 */
package com.brarolix.chat;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.R;
import com.brarolix.SettingActivity;
import com.brarolix.entity.Organization;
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

public class GroupMemberActivity extends ListActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = GroupMemberActivity.class.getSimpleName();
	private Dialog mProgressDialog;
	private ToastHelper mToastHelper;
	private GroupMemberAdapter mAdapter = null;
	/**
	 * Shared by reference with mAdapter, so appending here and calling notifyDataSetChanged is
	 * enough to update the rows.
	 */
	private List<GroupMember> mMemberList = new ArrayList<GroupMember>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);
		String groupId = getIntent().getStringExtra("groupId");
		String title = getIntent().getStringExtra("title");
		initTitle(title);
		mAdapter = new GroupMemberAdapter(this, mMemberList);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);

		// Created before the request is sent because onFailure uses it.
		mToastHelper = new ToastHelper(this);
		
		fetchGroupMember(groupId);
	}

	private void initTitle(String title) {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(title);
		ImageView backIv = (ImageView) findViewById(R.id.iv_back);
		ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
		// The settings icon is made visible here and opens SettingActivity, while the back icon
		// just finishes this screen.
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
				startActivity(new Intent(GroupMemberActivity.this, SettingActivity.class));
			}
		});
	}

	/**
	 * Tapping a row does nothing; chats are started from each row's send button in
	 * GroupMemberAdapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	private void fetchGroupMember(String groupId) {
		String action = "/im/groupUserList.do";
		String url = Config.getBaseUrl() + action;

		// Both values are sent as query-string parameters even though the request method is POST.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));
		params.addQueryStringParameter("groupId", groupId);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				LogUtils.d(TAG, "onStart");
				// Kept in a field so dismissDialog can close it from either outcome callback.
				mProgressDialog = Utils.createAndShowLoadingDialog(GroupMemberActivity.this, true);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				LogUtils.d(TAG, "onLoading");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Closed before parsing, so a malformed body still ends the loading state.
				dismissDialog();
				String result = responseInfo.result;
				LogUtils.d(TAG, "onSuccess result=" + result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A missing code throws JSONException, which is only printed; any code other
					// than "200" leaves the list unchanged and shows no message.
					String code = jsonObject.getString("code");
					if ("200".equals(code)) {
						JSONArray jsonArray = jsonObject.optJSONArray("result");
						// A missing or empty result array leaves the list as it is; members that
						// are found are appended to what the list already holds, not replacing it.
						if (jsonArray != null && jsonArray.length() > 0) {
							Gson gson = new Gson();
							// The anonymous TypeToken subclass keeps the generic element type, so
							// Gson builds GroupMember objects rather than generic maps.
							Type type = new TypeToken<List<GroupMember>>() {}.getType();
							List<GroupMember> tempList = gson.fromJson(jsonArray.toString(), type);
							mMemberList.addAll(tempList);
							mAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				dismissDialog();
				mToastHelper.showToast(R.string.rc_network_error);
			}
		});
	}

	/**
	 * The null check covers a dialog that was never created, and isShowing skips one already
	 * closed.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
