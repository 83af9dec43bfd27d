/*
 * Lets the logged-in dean or teacher change their password. The form is checked locally first,
 * then posted with the site id and the current Dean's id. The server's "msg" is always shown, and
 * the screen closes only when "ret" equals OPERATE_SUCCESS.
 */
package com.brarolix;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class ModifyPasswordActivity extends FragmentActivity {

	public static final String TAG = ModifyPasswordActivity.class
			.getSimpleName();
	private ToastHelper mToastHelper;
	private EditText mOldPasswordEt;
	private EditText mNewPasswordEt;
	private EditText mRePasswordEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		mToastHelper = new ToastHelper(this);
		initTitle();
		mOldPasswordEt = (EditText) findViewById(R.id.et_old_password);
		mNewPasswordEt = (EditText) findViewById(R.id.et_new_password);
		mRePasswordEt = (EditText) findViewById(R.id.et_re_password);
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(R.string.modify_password);

		ImageView backIv = (ImageView) findViewById(R.id.iv_back);
		ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
		// INVISIBLE hides the settings icon but keeps its space, so the title stays where it is.
		settingIv.setVisibility(View.INVISIBLE);

		backIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void modify(View view) {
		String oldPassword = mOldPasswordEt.getText().toString();
		String newPassword = mNewPasswordEt.getText().toString();
		String rePassword = mRePasswordEt.getText().toString();

		// Only the old password is checked for emptiness. The new and repeat fields must merely be
		// equal, so two empty fields pass.
		if (TextUtils.isEmpty(oldPassword)) {
			mToastHelper.showToast("原密码不能为空");
			return;
		}

		if (!newPassword.equals(rePassword)) {
			mToastHelper.showToast("新密码不一致");
			return;
		}

		String url = Config.getBaseUrl() + "/teacher/teachPassSet.do";
		RequestParams params = new RequestParams();
		params.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8");
		params.addBodyParameter("siteId", Organization.getSiteId(this));
		// Depends on a Dean having been stored by the teacher or dean login.
		params.addBodyParameter("userId", Dean.getCurrentDean().id);
		params.addBodyParameter("oldPass", oldPassword);
		params.addBodyParameter("newPass", newPassword);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtils.d(TAG, "onStart");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						LogUtils.d(TAG, "onSuccess result=" + result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							// getString throws when "ret" is missing, which skips the toast below
							// and leaves the screen open.
							String ret = jsonObject.getString("ret");
							// The server message is shown for both success and refusal.
							mToastHelper.showToast(jsonObject.optString("msg"));
							// Any other "ret" value keeps the form open so the user can retry.
							if ("OPERATE_SUCCESS".equals(ret)) {
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.d(TAG, "onFailure " + msg);
						// Transport failures show the network-error toast and keep the entered
						// values.
						mToastHelper.showToast(R.string.rc_network_error);
					}
				});
	}
}
