/*
 * Student registration screen that collects name, parent phone, ID number, gender, grade and birth
 * date and posts them to the server. On creation it starts two GET requests: one fetches the site
 * setting that decides whether the ID number is required, and one fetches the grade list that the
 * grade dialog offers. Their callbacks fill mIsCardNeeded and mGrades, which register and
 * selectGrade read later. If the user acts before a response arrives, the ID number counts as
 * optional and the grade list is empty. A successful registration saves the returned user as a
 * student login and opens MainActivity.
 */
package com.brarolix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.Grade;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.fragment.DialogSelectDateFragment;
import com.brarolix.fragment.DialogSelectGradeFragment;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FragmentActivity implements
		DialogSelectGradeFragment.GradeSelectedListener,
		DialogSelectDateFragment.SelectedListener {
	public static final String TAG = RegisterActivity.class.getSimpleName();
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private ToastHelper mToastHelper;
	private EditText mUserNameEt;
	private EditText mParentPhoneNumberEt;
	private EditText mIdentityEt;
	/**
	 * Shared with the grade dialog through selectGrade; loadGrades refills it in place, so it
	 * starts empty until the grade list arrives.
	 */
	private ArrayList<Grade> mGrades = new ArrayList<Grade>();
	/**
	 * Set only by onGradeSelected; register refuses to submit while it is null.
	 */
	private Grade mSelectedGrade;
	private RadioGroup mSexRg;
	/**
	 * Birth date picked in selectDate; register formats it with DATE_FORMAT and refuses to submit
	 * while it is null.
	 */
	private Date mCurrentDate;
	private TextView mDateTv;
	private View mIdentityLayout;
	private Button mBirthdayBtn;
	/**
	 * Stays false until the setting request succeeds, so the ID number is optional if that request
	 * fails or has not returned yet.
	 */
	private boolean mIsCardNeeded;
	private Button mSelectGradeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mToastHelper = new ToastHelper(this);
		initTitle();
		mUserNameEt = (EditText) findViewById(R.id.et_user_name);
		mParentPhoneNumberEt = (EditText) findViewById(R.id.et_parent_phone_number);
		mIdentityEt = (EditText) findViewById(R.id.et_identity);
		mSelectGradeBtn = (Button) findViewById(R.id.btn_grade);
		mSexRg = (RadioGroup) findViewById(R.id.rg_sex);
		mIdentityLayout = findViewById(R.id.layout_identity);
		mDateTv = (TextView) findViewById(R.id.tv_date);
		// Both requests run asynchronously; onCreate returns before either callback fills its
		// field.
		loadOrgSetting();
		loadGrades();		
	}

	private void initTitle() {
		((TextView) findViewById(R.id.tv_title))
				.setText(R.string.student_register);
		ImageView backIv = (ImageView) findViewById(R.id.iv_back);
		((ImageView) findViewById(R.id.iv_setting)).setVisibility(View.INVISIBLE);
		backIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Offers the 100 years 1950 through 2049, tagged type 0, in a DialogSelectDateFragment.
	 */
	public void selectYear(View view) {
		ArrayList<Integer> data = new ArrayList<Integer>();
		for (int i = 0; i < 100; i ++) {
			data.add(1950 + i);
		}
		DialogSelectDateFragment fragment = new DialogSelectDateFragment();
		Bundle args = new Bundle();
		args.putIntegerArrayList("data", data);
		args.putInt("type", 0);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(), getString(R.string.select_year));
	}
	
	/**
	 * Offers months 1 to 12 as one-based values, tagged type 1.
	 */
	public void selectMonth(View view) {
		ArrayList<Integer> data = new ArrayList<Integer>();
		for (int i = 0; i < 12; i ++) {
			data.add(i + 1);
		}
		DialogSelectDateFragment fragment = new DialogSelectDateFragment();
		Bundle args = new Bundle();
		args.putIntegerArrayList("data", data);
		args.putInt("type", 1);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(), getString(R.string.select_month));
	}
	
	/**
	 * Offers days 1 to 31 whatever the month, tagged type 2.
	 */
	public void selectDay(View view) {
		ArrayList<Integer> data = new ArrayList<Integer>();
		for (int i = 0; i < 31; i ++) {
			data.add(i + 1);
		}
		DialogSelectDateFragment fragment = new DialogSelectDateFragment();
		Bundle args = new Bundle();
		args.putIntegerArrayList("data", data);
		args.putInt("type", 2);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(), getString(R.string.select_day));
	}
	
	/**
	 * The picker opens on the previously chosen date, or on today if none was chosen yet.
	 */
	public void selectDate(View view) {
		final Calendar c = Calendar.getInstance();
		if (mCurrentDate != null) {
			c.setTime(mCurrentDate);
		}
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT,
				Locale.CHINESE);
		
		Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker dp, int year, int month,
					int dayOfMonth) {
				// The picker's zero-based month matches Calendar's, so it goes in unchanged; year
				// 2010, month 2, day 5 gives 2010-03-05 after formatting.
				c.set(year, month, dayOfMonth);
				// Storing the date is what lets register pass its birth-date check.
				mCurrentDate = c.getTime();
				mDateTv.setText(sdf.format(mCurrentDate));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
	
	@Override
	public void onSelected(int data, int type) {

	}

	/**
	 * Hands over whatever mGrades holds at this moment, so opening it before loadGrades succeeds
	 * shows an empty list.
	 */
	public void selectGrade(View view) {
		DialogSelectGradeFragment dialogFragment = new DialogSelectGradeFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("grades", mGrades);
		dialogFragment.setArguments(args);
		dialogFragment.show(getSupportFragmentManager(), "select grade");
	}

	/**
	 * The picker opens on today's date and writes the chosen values straight into the button text,
	 * without touching mCurrentDate.
	 */
	public void selectBirthday(View view) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		Date date = new Date();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, final int year, final int monthOfYear,
							final int dayOfMonth) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBirthdayBtn.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
							}
						});
					}
				}, year, month, day);
		datePickerDialog.show();
	}

	/**
	 * Checks the fields in a fixed order and shows a toast for the first one that fails; the
	 * request is sent only when all pass.
	 */
	public void register(View view) {
		String realName = mUserNameEt.getText().toString();
		String parentPhoneNumber = mParentPhoneNumberEt.getText().toString();
		String identity = mIdentityEt.getText().toString();
		// Gender is sent as 0 for male and 1 for female; when no radio button is checked it stays
		// 0.
		int sex = 0;
		int sexId = mSexRg.getCheckedRadioButtonId();
		if (sexId == R.id.rb_male) {
			sex = 0;
		} else if (sexId == R.id.rb_female) {
			sex = 1;
		}
		if (TextUtils.isEmpty(realName)) {
			mToastHelper.showToast("请输入用户名");
		} else if (TextUtils.isEmpty(parentPhoneNumber)) {
			mToastHelper.showToast("请输入电话");
		} else if (mIsCardNeeded && TextUtils.isEmpty(identity)) {
			mToastHelper.showToast("请输入证件");
		} else if (mSelectedGrade == null) {
			mToastHelper.showToast("请选择年级");		
		} else if (mCurrentDate == null) {
			mToastHelper.showToast("请选择出生年月");
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
			// Birthday goes out as yyyy-MM-dd, e.g. 2010-03-05.
			String birthday = sdf.format(mCurrentDate);

			String url = Config.getBaseUrl() + "/student/regist.do";
			RequestParams params = new RequestParams();
			params.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			LogUtils.d(TAG, "site id " + Organization.getSiteId(this));
			LogUtils.d(TAG, "realName " + realName);
			LogUtils.d(TAG, "parentPhoneNumber " + parentPhoneNumber);
			LogUtils.d(TAG, "identity " + identity);
			LogUtils.d(TAG, "mSelectedGrade.resCode " + mSelectedGrade.resCode);
			params.addBodyParameter("siteId", Organization.getSiteId(this));
			params.addBodyParameter("name", realName);
			params.addBodyParameter("cellPhone", parentPhoneNumber);
			params.addBodyParameter("cardNo", identity);
			params.addBodyParameter("grade", mSelectedGrade.resCode);
			params.addBodyParameter("gender", String.valueOf(sex));
			params.addBodyParameter("birthday", birthday);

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
								// A reply carrying a msg key is treated as a refusal and its text
								// is shown; any other object is read as the new user.
								if (jsonObject.has("msg")) {
									mToastHelper.showToast(jsonObject.optString("msg"));
								} else {
									Gson gson = new Gson();
									XUser user = gson.fromJson(jsonObject.toString(), XUser.class);
									// Saves the user and marks the login type as student before
									// MainActivity opens.
									XUser.saveUser(user);
									XUser.saveLoginType(Config.LOGIN_TYPE_STUDENT);
									Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
									// CLEAR_TOP removes activities above an existing MainActivity;
									// finish also removes this screen.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mToastHelper.showToast(R.string.unknown_error);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							LogUtils.d(TAG, "onFailure " + msg);
							mToastHelper.showToast(R.string.rc_network_error);
						}
					});
		}
	}

	/**
	 * Fetches the site setting for the current siteId; a failed request leaves mIsCardNeeded false
	 * and the hint unchanged.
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
							// A missing idCardNeeds key counts as false.
							mIsCardNeeded = jsonObject.optBoolean("idCardNeeds", false);
							if (mIsCardNeeded) {
								mIdentityEt.setHint("请输入身份证(必填)");
							} else {
								mIdentityEt.setHint("请输入身份证(选填)");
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

	/**
	 * Fetches the grade list for the current siteId; on failure or a non-array reply mGrades keeps
	 * its previous contents.
	 */
	private void loadGrades() {
		String url = Config.getBaseUrl() + "/common/gradeList.do";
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
							// Building a JSONArray first rejects a non-array reply with
							// JSONException before Gson maps the items to Grade.
							JSONArray jsonArray = new JSONArray(result);
							Gson gson = new Gson();
							List<Grade> tempList = gson.fromJson(jsonArray.toString(),
									new TypeToken<List<Grade>>() {
									}.getType());
							// Clearing before adding replaces the list rather than appending, so a
							// repeated load never duplicates grades.
							mGrades.clear();
							mGrades.addAll(tempList);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}	

	/**
	 * Callback from the grade dialog; stores the choice for register and shows its name on the
	 * button.
	 */
	@Override
	public void onGradeSelected(Grade grade) {
		mSelectedGrade = grade;
		mSelectGradeBtn.setText(grade.resName);
	}
}
