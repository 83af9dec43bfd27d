/*
 * Shows the logged-in user's class schedule for one day and opens the class detail screen for a
 * tapped entry. onCreate loads today's date. A tap on the calendar view or the today handler
 * updates the date labels and reloads with clear set to true. loadTimetableList picks the student
 * or teacher schedule endpoint from XUser.loginType() and sends a GET; a parsed JSON array then
 * replaces or extends mTimetableList, which the adapter displays. The year, month and day picker
 * dialogs return through onSelected, which only rewrites the header labels and starts no load.
 */
package com.brarolix;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.TimetableAdapter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.entity.Timetable;
import com.brarolix.entity.XUser;
import com.brarolix.fragment.DialogSelectDateFragment;
import com.brarolix.utils.Config;
import com.brarolix.utils.DateUtil;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;
import com.brarolix.view.CalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MyTimetableActivity extends FragmentActivity implements
		DialogSelectDateFragment.SelectedListener, CalendarView.OnItemClickListener,
		AdapterView.OnItemClickListener {

	public final static String TAG = MyTimetableActivity.class.getSimpleName();

	private TextView mYearTv;
	private TextView mMonthTv;
	private TextView mDayTv;
	private ListView mListView;

	/**
	 * The adapter shares this list object, so loads change it in place and then notify the
	 * adapter.
	 */
	private List<Timetable> mTimetableList;
	private TimetableAdapter mAdapter;

	/**
	 * Each request overwrites this field in onStart, and dismissDialog closes only that latest
	 * dialog.
	 */
	private Dialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; Android throws if a window
		// feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_timetable);

		initTitle();
		initUI();
		String date = DateUtil.getFormattedNowDate("yyyy-MM-dd");
		// The list is still empty here, so appending with clear set to false gives the same result
		// as replacing.
		loadTimetableList(date, false);
	}

	private void initTitle() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.my_schedule);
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
				startActivity(new Intent(MyTimetableActivity.this,
						SettingActivity.class));
			}
		});
	}

	private void initUI() {
		Calendar calendar = Calendar.getInstance();
		mYearTv = (TextView) findViewById(R.id.tv_year);
		mMonthTv = (TextView) findViewById(R.id.tv_month);
		mDayTv = (TextView) findViewById(R.id.tv_day);
		mYearTv.setText("" + calendar.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so adding 1 shows January as 1 and December as 12.
		mMonthTv.setText("" + (calendar.get(Calendar.MONTH) + 1));
		mDayTv.setText("" + calendar.get(Calendar.DAY_OF_MONTH));

		CalendarView calendarView = (CalendarView) findViewById(R.id.calendar);
		calendarView.setOnItemClickListener(this);

		View emptyView = findViewById(R.id.empty_view);
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setEmptyView(emptyView);
		mTimetableList = new ArrayList<Timetable>();
		mAdapter = new TimetableAdapter(this, mTimetableList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void OnItemClick(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		mDayTv.setText("" + calendar.get(Calendar.DAY_OF_MONTH));

		// This uses the same yyyy-MM-dd pattern as onCreate and today, with month and day padded
		// to two digits. The server receives this string as currentDate.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		String dateString = simpleDateFormat.format(date);

		// With clear set to true, the previous day's entries are removed only once the new day's
		// entries have parsed.
		loadTimetableList(dateString, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Timetable timetable = (Timetable) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, MyClassDetailActivity.class);
		// The class detail screen receives the class id and name; it finds the application by class.
		intent.putExtra("class_id", timetable.clazzId);
		intent.putExtra("class_name", timetable.clazzName);
		startActivity(intent);
	}

	// calendar
	public void today(View view) {
		// The public method taking a View has the signature that a layout's android:onClick
		// attribute needs. The same is true of the select methods below.
		Calendar calendar = Calendar.getInstance();
		mYearTv.setText("" + calendar.get(Calendar.YEAR));
		mMonthTv.setText("" + (calendar.get(Calendar.MONTH) + 1));
		mDayTv.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
		loadTimetableList(DateUtil.getFormattedNowDate("yyyy-MM-dd"), true);
	}

	public void selectYear(View view) {
		// The loop adds 50 consecutive years, so the picker offers 1979 through 2028.
		final int startYear = 1979;
		ArrayList<Integer> data = new ArrayList<Integer>();
		for (int i = 0; i < 50; i++) {
			data.add(startYear + i);
		}

		DialogSelectDateFragment fragment = new DialogSelectDateFragment();
		Bundle args = new Bundle();
		args.putIntegerArrayList("data", data);
		// The type value comes back in onSelected and decides which label is set. 0, 1 and 2 here
		// must match the branches there.
		args.putInt("type", 0);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(),
				getString(R.string.select_year));
	}

	public void selectMonth(View view) {
		ArrayList<Integer> data = new ArrayList<Integer>();
		for (int i = 0; i < 12; i++) {
			data.add(1 + i);
		}

		DialogSelectDateFragment fragment = new DialogSelectDateFragment();
		Bundle args = new Bundle();
		args.putIntegerArrayList("data", data);
		args.putInt("type", 1);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(),
				getString(R.string.select_month));
	}

	public void selectDay(View view) {
		ArrayList<Integer> data = new ArrayList<Integer>();
		// The list holds 1 to 31 whichever month is shown.
		for (int i = 0; i < 31; i++) {
			data.add(1 + i);
		}

		DialogSelectDateFragment fragment = new DialogSelectDateFragment();
		Bundle args = new Bundle();
		args.putIntegerArrayList("data", data);
		args.putInt("type", 2);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(),
				getString(R.string.select_day));
	}

	@Override
	public void onSelected(int data, int type) {
		// A type other than 0, 1 or 2 changes nothing, and none of the branches reloads the
		// schedule.
		if (type == 0) {
			mYearTv.setText("" + data);
		} else if (type == 1) {
			mMonthTv.setText("" + data);
		} else if (type == 2) {
			mDayTv.setText("" + data);
		}
	}

	private void loadTimetableList(String date, final boolean clear) {
		String url;
		RequestParams params = new RequestParams();
		// A student login uses the student endpoint with XUser's id. Every other login type uses
		// the teacher endpoint with the id from Dean.getCurrentDean().
		int type = XUser.loginType();
		if (type == Config.LOGIN_TYPE_STUDENT) {
			url = Config.getBaseUrl() + "/student/schedule.do";
			params.addQueryStringParameter("siteId",
					Organization.getSiteId(MyTimetableActivity.this));
			params.addQueryStringParameter("studentId", XUser
					.getCurrentUser().id);
			params.addQueryStringParameter("currentDate", date);
		} else {
			url = Config.getBaseUrl() + "/teacher/schedule.do";
			params.addQueryStringParameter("siteId",
					Organization.getSiteId(MyTimetableActivity.this));
			params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
			// userType is 1 for a teacher login and 0 for any other login that is not a student.
			params.addQueryStringParameter("userType",
					String.valueOf(type == Config.LOGIN_TYPE_TEACHER ? 1 : 0));
			params.addQueryStringParameter("currentDate", date);
		}

		HttpUtils http = new HttpUtils();
		// A cache expiry of 0 makes each GET reach the server rather than reuse an earlier
		// response for the same date.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtils.d(TAG, "onStart");
						mProgressDialog = Utils.createAndShowLoadingDialog(
								MyTimetableActivity.this, true);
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
							// The body must be a bare JSON array. An object or a malformed body
							// throws JSONException, which shows the server-error toast and leaves
							// the current rows in place.
							JSONArray jsonArray = new JSONArray(result);
							Gson gson = new Gson();
							List<Timetable> tempList = gson.fromJson(
									jsonArray.toString(),
									new TypeToken<List<Timetable>>() {
									}.getType());

							// Clearing happens only after the array has parsed, so a failed load
							// for a new date keeps the previous date's entries on screen.
							if (clear) {
								mTimetableList.clear();
								mAdapter.notifyDataSetChanged();
							}

							mTimetableList.addAll(tempList);
							mAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MyTimetableActivity.this, R.string.server_error,
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure closes the dialog and logs the message, with no toast,
						// and the list stays unchanged.
						dismissDialog();

						LogUtils.d(TAG, "onFailure " + msg);

					}
				});

	}

	private void dismissDialog() {
		// The check lets this run harmlessly when there is no dialog or it is already closed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
