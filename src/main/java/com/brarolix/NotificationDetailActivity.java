/*
 * Shows one notification's send time, site name and content. The notification may come as a
 * Parcelable "notification" extra, whose fields are shown at once, or only as a "notification_id"
 * string extra. In either case a non-empty id sends a GET to the notice view endpoint, and its
 * response overwrites the three text views. With neither extra, initUI fills nothing and no
 * request is sent.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.Notification;
import com.brarolix.entity.Organization;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetailActivity extends Activity {

	public final static String TAG = NotificationDetailActivity.class
			.getSimpleName();

	private TextView mDateAndTimeTv;
	private TextView mOrganizationTv;
	private TextView mContentTv;
	GridLayout gl;

	private Dialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_detail);

		initTitle();
		// This is the extra MyNotificationActivity puts when a row is tapped. When it is absent,
		// the id comes from the "notification_id" string extra instead.
		Notification notification = getIntent().getParcelableExtra(
				"notification");

		String notificationId;
		if (notification != null) {
			notificationId = notification.id;
		} else {
			notificationId = getIntent().getStringExtra("notification_id");
		}
		// initUI has to bind the text view fields before loadNotification, because its success
		// callback writes to those fields.
		initUI(notification);
		// TextUtils.isEmpty is true for both a null id and an empty id, so neither one sends a
		// request.
		if (!TextUtils.isEmpty(notificationId)) {
			loadNotification(notificationId);
		}
	}

	private void initTitle() {
		((TextView) findViewById(R.id.tv_title))
				.setText(R.string.notification_detail);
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
				startActivity(new Intent(NotificationDetailActivity.this,
						SettingActivity.class));
			}
		});
	}

	private void initUI(Notification notification) {
		mDateAndTimeTv = (TextView) findViewById(R.id.tv_date_and_time);
		mOrganizationTv = (TextView) findViewById(R.id.tv_organization);
		mContentTv = (TextView) findViewById(R.id.tv_content);

		if (notification != null) {
			mDateAndTimeTv.setText(notification.sendTime);
			mOrganizationTv.setText(notification.siteName);
			mContentTv.setText(notification.content);
		}
	}

	private void loadNotification(String notificationId) {
		String url = Config.getBaseUrl() + "/student/noticeView.do";

		RequestParams params = new RequestParams();
		// The request sends the notification id together with the site id that the list screen
		// also uses.
		params.addQueryStringParameter("id", notificationId);
		params.addQueryStringParameter("siteId",
				Organization.getSiteId(NotificationDetailActivity.this));

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtils.d(TAG, "onStart");
						mProgressDialog = Utils
								.createAndShowLoadingDialog(
										NotificationDetailActivity.this, true);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismissDialog();

						String result = responseInfo.result;

						LogUtils.d(TAG, "onSuccess result=" + result);
						try {
							// All three getString calls run before any text is set. A body that is
							// not an object, or that lacks any of the keys, throws JSONException
							// and shows the toast, so the views keep whatever the passed
							// notification filled in.
							JSONObject jsonObject = new JSONObject(result);
							String sentTime = jsonObject.getString("sendTime");
							String siteName = jsonObject.getString("siteName");
							String content = jsonObject.getString("content");

							mDateAndTimeTv.setText(sentTime);
							mOrganizationTv.setText(siteName);
							mContentTv.setText(content);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(NotificationDetailActivity.this, R.string.server_error,
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failure only closes the dialog and logs the message. Fields already
						// filled from the Parcelable extra stay on screen.
						dismissDialog();

						LogUtils.d(TAG, "onFailure " + msg);

					}
				});
	}

	private void dismissDialog() {
		// The check lets this run harmlessly when no dialog exists or it has already been closed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
