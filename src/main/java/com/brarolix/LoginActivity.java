/*
 * Runs the login screen for students, deans and teachers, taking the login type and re-login flag
 * from the launching intent. On start it fetches the site's settings to learn whether students log
 * in with an ID card, and that changes both the account hint and the empty-field message. On login
 * it posts the two fields to the student endpoint or the teacher endpoint, depending on the type.
 * A response carrying "msg" is shown as an error. Any other response is stored (as XUser for
 * students, as Dean JSON for deans and teachers), the type is recorded, and MainActivity opens in
 * place of this screen.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends Activity {

	public static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Key read from the incoming intent and forwarded unchanged to MainActivity after a successful
	 * login.
	 */
	public static final String RE_LOGIN = "re_login";
	private EditText mRealNameEt;
	private EditText mPhoneNumberEt;
	private ToastHelper mToastHelper;
	private boolean mReLogin = false;
	/**
	 * Written only by the settings response, so it stays false until that request succeeds.
	 */
	private boolean mIsCardNeeded;
	/**
	 * Decides the field hints, the validation messages, the endpoint and how the response is
	 * stored.
	 */
	private int mLoginType = Config.LOGIN_TYPE_STUDENT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Intent intent = getIntent();
		// A missing "login_type" extra falls back to student.
		mLoginType = intent.getIntExtra("login_type", Config.LOGIN_TYPE_STUDENT);
		mReLogin = intent.getBooleanExtra(RE_LOGIN, false);
		mToastHelper = new ToastHelper(this);

		mRealNameEt = (EditText) findViewById(R.id.et_name);
		// Despite the field name, this input's text is sent as "userPass".
		mPhoneNumberEt = (EditText) findViewById(R.id.et_password);

		// Dean and teacher get their account and password hints here; the student hint is set
		// later, once loadOrgSetting knows about idCardNeeds.
		if (mLoginType != Config.LOGIN_TYPE_STUDENT) {
			mRealNameEt.setHint(R.string.hint_input_account);
			mPhoneNumberEt.setHint("请输入密码");
		}

		// Asynchronous, so the user may tap login before mIsCardNeeded is known.
		loadOrgSetting();

	}

	public void login(View view) {
		final String realName = mRealNameEt.getText().toString();
		final String phoneNumber = mPhoneNumberEt.getText().toString();
		// An empty first field shows a message by type: non-students get the account hint, and
		// students get the ID-card or account hint according to mIsCardNeeded.
		if (TextUtils.isEmpty(realName)) {
			if (mLoginType != Config.LOGIN_TYPE_STUDENT) {
				mToastHelper.showToast(R.string.hint_input_account);
			} else {
				mToastHelper
						.showToast(mIsCardNeeded ? R.string.hint_input_id2
								: R.string.hint_input_account2);
			}
			return;
		}
		if (TextUtils.isEmpty(phoneNumber)) {
			mToastHelper.showToast("请输入手机号码");
			return;
		}

		// Student endpoint by default. Dean (userType "0") and teacher (userType "1") both switch
		// to bspLogin. Any other type stays on the student endpoint with no userType.
		String url = Config.getBaseUrl() + "/student/login.do";
		RequestParams params = new RequestParams();
		params.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8");
		params.addBodyParameter("userName", realName);
		params.addBodyParameter("userPass", phoneNumber);
		// siteId is sent for every login type.
		params.addBodyParameter("siteId", Organization.getSiteId(this));
		if (mLoginType == Config.LOGIN_TYPE_DEAN) {
			url = Config.getBaseUrl() + "/teacher/bspLogin.do";
			params.addBodyParameter("userType", "0");
		} else if (mLoginType == Config.LOGIN_TYPE_TEACHER) {
			url = Config.getBaseUrl() + "/teacher/bspLogin.do";
			params.addBodyParameter("userType", "1");
		}
		LogUtils.d(TAG, "url=" + url);
		LogUtils.d(TAG, "userName=" + realName
				+ " siteId=" + Organization.getSiteId(this));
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
							// Any response with a "msg" key counts as a rejected login: its text
							// is toasted and the screen stays open.
							if (jsonObject.has("msg")) {
								mToastHelper.showToast(jsonObject
										.optString("msg"));
							} else {
								Gson gson = new Gson();
								// Students are parsed with Gson into XUser. Deans and teachers
								// keep the raw JSON string via Dean.saveDean. Any other type
								// stores nothing but still goes on to MainActivity.
								if (mLoginType == Config.LOGIN_TYPE_STUDENT) {
									XUser user = gson
											.fromJson(jsonObject.toString(),
													XUser.class);
									XUser.saveUser(user);
								} else if (mLoginType == Config.LOGIN_TYPE_DEAN
										|| mLoginType == Config.LOGIN_TYPE_TEACHER) {
									Dean.saveDean(jsonObject.toString());
								}
								XUser.saveLoginType(mLoginType);
								Intent intent = new Intent(LoginActivity.this,
										MainActivity.class);
								// CLEAR_TOP removes the activities above an existing MainActivity
								// in the back stack.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra(RE_LOGIN, mReLogin);
								startActivity(intent);
								// Finishing keeps this screen off the back stack behind
								// MainActivity.
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mToastHelper.showToast(R.string.unknown_error);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.d(TAG, "onFailure msg=" + msg);
						mToastHelper.showToast(R.string.rc_network_error);
					}
				});

	}

	public void gotoRegister(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}

	/**
	 * Requests the site's settings with a GET. Only "idCardNeeds" is read, defaulting to false
	 * when absent. A failure or bad JSON is ignored, which leaves mIsCardNeeded false.
	 */
	private void loadOrgSetting() {
		String url = Config.getBaseUrl() + "/common/setting.do";

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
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
							mIsCardNeeded = jsonObject.optBoolean("idCardNeeds",
									false);

							// Only the student hint depends on this setting; the other types keep
							// the hints set in onCreate.
							if (mLoginType == Config.LOGIN_TYPE_STUDENT) {
								mRealNameEt
										.setHint(mIsCardNeeded ? R.string.hint_input_id2
												: R.string.hint_input_account2);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_CANCELED to a caller that started this screen for a result.
		setResult(RESULT_CANCELED);
		finish();
	}
}
