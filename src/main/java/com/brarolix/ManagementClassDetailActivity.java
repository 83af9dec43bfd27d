/*
 * Shows one class's details and acts as a hub for class actions. The id and name arrive as
 * "class_id" and "class_name" extras. The title bar uses the name, and the id drives a fresh GET
 * for the details. Gson turns that response into a MyClass, which fillUI keeps in mMyClass and
 * writes into the labelled text views. Most action handlers forward the id and name to other
 * screens. The homework screen receives the MyClass object, and group chat needs it, so both
 * depend on the load having finished. A loading dialog opens in onStart and closes on both success
 * and failure.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import io.rong.imkit.RongIM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级详情页面
 */
public class ManagementClassDetailActivity extends Activity {

	public static final String TAG = ManagementClassDetailActivity.class
			.getSimpleName();
	private String mClassId;
	private String mClassName;
	/**
	 * Created in onStart of the request and dismissed through dismissDialog on success and on
	 * failure.
	 */
	private Dialog mProgressDialog;
	private ToastHelper mToastHelper;

	// View
	private TextView mOrganizationTv;// 区域
	private TextView mStatusTv;// 状态
	private TextView mClassNoTv;// 班级代码
	private TextView mSchoolYearTv;// 学年
	private TextView mTermTv;// 学期
	private TextView mMajorTv;// 专业
	private TextView mDegreeTv;// 程度
	private TextView mClassDateTv;// 开课/结课日期
	private TextView mCourseTimesTv;// 课次
	private TextView mTotalFeeTv;// 总费用
	private TextView mClassFeeTv;// 学费明细
	private TextView mApplyLimitTv;// 报名限制
	private TextView mTimetableInfoTv;// 课表信息
	private TextView mClassDescriptionTv;// 班级描述
	private TextView mAmountTv;// 招生人数
	private TextView mApplyCountTv;// 已报人数
	/**
	 * Null until fillUI runs with a parsed response; gotoClassCommunication checks for this.
	 */
	private MyClass mMyClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_management_class_detail);
		Intent intent = getIntent();
		// Kept for the title and passed on to most child screens.
		mClassId = intent.getStringExtra("class_id");
		mClassName = intent.getStringExtra("class_name");

		mToastHelper = new ToastHelper(this);

		initTitle(mClassName);
		initUI();
		// Must come after initUI, because fillUI writes into the views that initUI looks up.
		loadTrainClassDetail(mClassId);
	}

	private void initTitle(String title) {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(title);
		ImageView backIv = (ImageView) findViewById(R.id.iv_back);
		ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
		// The settings icon is shown here and opens SettingActivity.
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
				Intent intent = new Intent(ManagementClassDetailActivity.this,
						SettingActivity.class);
				startActivity(intent);
			}
		});

	}

	private void initUI() {
		mOrganizationTv = (TextView) findViewById(R.id.tv_organization);
		mStatusTv = (TextView) findViewById(R.id.tv_status);
		mClassNoTv = (TextView) findViewById(R.id.tv_class_no);
		mSchoolYearTv = (TextView) findViewById(R.id.tv_school_year);
		mTermTv = (TextView) findViewById(R.id.tv_term);
		mMajorTv = (TextView) findViewById(R.id.tv_major);
		mDegreeTv = (TextView) findViewById(R.id.tv_degree);
		mClassDateTv = (TextView) findViewById(R.id.tv_class_time);
		mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);
		mTotalFeeTv = (TextView) findViewById(R.id.tv_total_fee);
		mClassFeeTv = (TextView) findViewById(R.id.tv_class_fee);
		mApplyLimitTv = (TextView) findViewById(R.id.tv_apply_limit);
		mTimetableInfoTv = (TextView) findViewById(R.id.tv_timetable_info);
		mClassDescriptionTv = (TextView) findViewById(R.id.tv_class_description);
		mAmountTv = (TextView) findViewById(R.id.tv_amount);
		mApplyCountTv = (TextView) findViewById(R.id.tv_apply_count);
	}

	// 签到
	public void gotoClassCheckin(View view) {
		Intent intent = new Intent(this, TeacherCheckinActivity.class);
		intent.putExtra("class_id", mClassId);
		intent.putExtra("class_name", mClassName);
		startActivity(intent);
	}

	// 作业
	public void gotoStudentHomework(View view) {
		Intent intent = new Intent(this, TeacherManageHomeworkActivity.class);
		// Passes the loaded MyClass object, which is still null if the details haven't arrived.
		intent.putExtra("my_class", mMyClass);
		startActivity(intent);
	}

	// 交流
	public void gotoClassCommunication(View view) {
		// 班级详情尚未加载完成
		if (mMyClass == null) {
			return;
		}
		// Uses the class id and name from the server response as the group-chat id and title.
		RongIM.getInstance().startGroupChat(ManagementClassDetailActivity.this,
				mMyClass.id, mMyClass.name);
	}

	// 公告
	public void gotoClassNotification(View view) {
		Intent intent = new Intent(this, ClassNotificationActivity.class);
		intent.putExtra("class_id", mClassId);
		intent.putExtra("class_name", mClassName);
		startActivity(intent);
	}

	// 资料
	public void gotoCourseSource(View view) {
		// Only shows a "coming soon" toast; it opens nothing.
		mToastHelper.showToast("敬请期待，谢谢！");
	}

	// 名单
	public void gotoStudentList(View view) {
		Intent intent = new Intent(this, StudentRollActivity.class);
		intent.putExtra("class_id", mClassId);
		intent.putExtra("class_name", mClassName);
		startActivity(intent);
	}

	// 点评
	public void gotoComment(View view) {
		Intent intent = new Intent(this, TeacherCommentListActivity.class);
		intent.putExtra("class_id", mClassId);
		intent.putExtra("class_name", mClassName);
		startActivity(intent);
	}

	/**
	 * 加载班级详情
	 */
	private void loadTrainClassDetail(String id) {
		// Loads one class by id for the current site.
		String url = Config.getBaseUrl() + "/teacher/clazzView.do";

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));
		params.addQueryStringParameter("id", id);

		HttpUtils http = new HttpUtils();
		// A cache expiry of 0 makes every visit fetch current data rather than reuse a cached GET
		// response.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtils.d(TAG, "onStart");
						mProgressDialog = Utils
								.createAndShowLoadingDialog(
										ManagementClassDetailActivity.this, true);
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
							// Parsing as a JSONObject first means a non-object body throws before
							// Gson runs. The views then stay empty, though the dialog is already
							// dismissed.
							JSONObject jsonObject = new JSONObject(result);
							Gson gson = new Gson();
							MyClass myClass = gson.fromJson(
									jsonObject.toString(), MyClass.class);
							fillUI(myClass);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dismissDialog();
						LogUtils.d(TAG, "onFailure " + msg);
					}
				});
	}

	/**
	 * Keeps the object for the action handlers, then writes each field after a fixed label. For
	 * example, totalFees 1200 shows "总费用：1200元".
	 */
	private void fillUI(MyClass myClass) throws JSONException {
		mMyClass = myClass;
		mOrganizationTv.setText("区域：" + myClass.area);
		mSchoolYearTv.setText("学年：" + myClass.year);
		mStatusTv.setText("状态：" + myClass.statusName);
		mTermTv.setText("学期：" + myClass.term);
		mMajorTv.setText("专业：" + myClass.spelName);
		mDegreeTv.setText("专业程度：" + myClass.degree);
		mCourseTimesTv.setText("课次：" + myClass.times);
		mTotalFeeTv.setText("总费用：" + myClass.totalFees + "元");
		mApplyLimitTv.setText("报名限制：" + myClass.applyLimit);
		mTimetableInfoTv.setText("课表信息：" + myClass.timeable);
		mClassDescriptionTv.setText("班级描述：" + myClass.descript);

		// An empty or null class code hides that row. Visibility is set on both branches, so a
		// later fill can show the row again.
		if (TextUtils.isEmpty(myClass.classNo)) {
			mClassNoTv.setVisibility(View.GONE);
		} else {
			mClassNoTv.setVisibility(View.VISIBLE);
			mClassNoTv.setText("班级代码：" + myClass.classNo);
		}

		mClassDateTv.setText("开课/结课日期：" + myClass.classDate);
		mClassFeeTv.setText("学费明细：" + myClass.classFee);
		mAmountTv.setText("招生人数：" + myClass.amount);
		mApplyCountTv.setText("已报人数：" + myClass.appNum);
	}

	private void dismissDialog() {
		// The null check covers a dismiss before onStart has created the dialog.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
