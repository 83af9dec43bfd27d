/*
 * Shows the details of one class enrolment and drives its payment through the Alipay SDK. onCreate
 * reads the class id, apply id and class name from the intent, builds the title bar and views,
 * then requests the detail JSON from the server. fillUI writes that JSON into the labels, and its
 * applyStatus value decides whether the pay entry is shown and whether the six class-action
 * buttons are enabled. Paying goes from a choice dialog to a second request for the order string,
 * then to a worker thread calling PayTask, whose result comes back to the UI thread through
 * SafeHandler. Both requests share mProgressDialog, which is shown on start and dismissed on
 * success or failure.
 */
package com.brarolix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.common.pay.PayResult;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import io.rong.imkit.RongIM;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MyClassDetailActivity extends Activity {

	public static final String TAG = MyClassDetailActivity.class.getSimpleName();
	/**
	 * Message code that routes the pay worker thread's result to its branch in SafeHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;

	GridLayout gl;

	private Button mMyCheckInBtn;
	private Button mMyHomeworkBtn;
	private Button mClassCommunicationBtn;
	private Button mClassNotificationBtn;
	private Button mTeacherCommentBtn;
	private Button mCourseCommentBtn;

	private String mClassId, mApplyId, mClassName;

	private TextView mOrganizationTv;
	private TextView mStatusTv;
	private TextView mClassNoTv;
	private TextView mReserveNoTv;
	private TextView mDeadDateTv;
	private TextView mSchoolYearTv;
	private TextView mTermTv;
	private TextView mMajorTv;
	private TextView mMajorDegreeTv;
	private TextView mClassDateTv;
	private TextView mCourseTimesTv;
	private TextView mFeeTv;
	private TextView mClassFeeTv;
	private TextView mApplyLimitTv;
	private TextView mTimetableTv;
	private TextView mClassDescriptionTv;
	private TextView mPayNowTv;

	private Dialog mProgressDialog;
	private static final int ITEM_ALI_PAY = 0;
	private static final int ITEM_CANCEL = 1;
	/**
	 * Rows of the pay dialog. gotoSelectPayWay acts only on position ITEM_ALI_PAY, so choosing any
	 * other row just closes the dialog.
	 */
	private String mOperations[] = { "支付宝", "取消" };

	private Handler mHandler;
	/**
	 * Set to true by SafeHandler when the pay result reports success.
	 */
	private boolean mPaySuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_class_detail);

		Intent intent = getIntent();
		mClassId = intent.getStringExtra("class_id");
		mApplyId = intent.getStringExtra("apply_id");
		mClassName = intent.getStringExtra("class_name");

		// Created before any request can start a pay thread, because PayRunnable posts its result
		// to this handler.
		mHandler = new SafeHandler(this);

		initTitle(mClassName);
		initUI();

		// The extras must be read first, because this request sends mClassId; the apply id also
		// serves as the order id.
		loadClassDetail(mApplyId);
	}

	private void initTitle(String name) {
		TextView titleTv = (TextView) findViewById(R.id.tv_title); // 标题
		titleTv.setText(name);
		ImageView backIv = (ImageView) findViewById(R.id.iv_back);
		ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
		settingIv.setVisibility(View.VISIBLE);
		backIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		settingIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyClassDetailActivity.this, SettingActivity.class));
			}
		});
	}

	private void initUI() {
		mMyCheckInBtn = (Button) findViewById(R.id.btn_my_check_in);
		mMyHomeworkBtn = (Button) findViewById(R.id.btn_my_homework);
		mClassCommunicationBtn = (Button) findViewById(R.id.btn_class_communication);
		mClassNotificationBtn = (Button) findViewById(R.id.btn_class_notification);
		mTeacherCommentBtn = (Button) findViewById(R.id.btn_teacher_comment);
		mCourseCommentBtn = (Button) findViewById(R.id.btn_course_comment);

		mOrganizationTv = (TextView) findViewById(R.id.tv_organization);
		mStatusTv = (TextView) findViewById(R.id.tv_status);
		mClassNoTv = (TextView) findViewById(R.id.tv_class_no);
		mReserveNoTv = (TextView) findViewById(R.id.tv_reserve_no);
		mDeadDateTv = (TextView) findViewById(R.id.tv_dead_date);
		mSchoolYearTv = (TextView) findViewById(R.id.tv_school_year);
		mTermTv = (TextView) findViewById(R.id.tv_term);
		mMajorTv = (TextView) findViewById(R.id.tv_major);
		mMajorDegreeTv = (TextView) findViewById(R.id.tv_major_degree);
		mClassDateTv = (TextView) findViewById(R.id.tv_class_date);
		mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);
		mFeeTv = (TextView) findViewById(R.id.tv_fee);
		mClassFeeTv = (TextView) findViewById(R.id.tv_class_fee);
		mApplyLimitTv = (TextView) findViewById(R.id.tv_apply_limit);
		mTimetableTv = (TextView) findViewById(R.id.tv_timetable_info);
		mClassDescriptionTv = (TextView) findViewById(R.id.tv_class_description);
		mPayNowTv = (TextView) findViewById(R.id.tv_pay_now);
	}

	/**
	 * Opens check-in details for this class. Like the other gotoX methods, it takes the clicked
	 * View, which is the shape a layout onClick attribute needs, and ignores it.
	 */
	public void gotoMyCheckin(View view) {
		Intent intent = new Intent(this, StudentCheckinDetailActivity.class);
		intent.putExtra("class_id", mClassId);
		startActivity(intent);
	}

	public void gotoMyHomework(View view) {
		Intent intent = new Intent(this, MyHomeworkListActivity.class);
		intent.putExtra("class_id", mClassId);
		startActivity(intent);
	}

	public void gotoClassNotification(View view) {
		Intent intent = new Intent(this, MyNotificationActivity.class);
		startActivity(intent);
	}

	public void gotoTeacherComment(View view) {
		Intent intent = new Intent(this, MyCommentListActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the group conversation keyed by the class id and titled with the class name.
	 */
	public void gotoClassCommunication(View view) {
		RongIM.getInstance().startGroupChat(this, mClassId, mClassName);
	}

	public void gotoEvaluateCourse(View view) {
		Intent intent = new Intent(this, StudentEvaluateCourseActivity.class);
		intent.putExtra("class_id", mClassId);
		intent.putExtra("class_name", mClassName);
		startActivity(intent);
	}

	public void gotoPay(View view) {
		showPay();
	}

	private void showPay() {
		View v = LayoutInflater.from(this).inflate(R.layout.mm_dialog_list, null, false);
		ListView listView = (ListView) v.findViewById(R.id.list_view);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The window content is replaced only after show(), because AlertDialog installs its own
		// layout when first shown and would overwrite an earlier setContentView.
		final Dialog dialog = builder.create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(v);
		// 对话框宽度设为屏幕宽度的三分之二
		WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
		// On a screen 1080 pixels wide, this gives 1080 * 2 / 3 = 720 pixels; integer division
		// rounds down.
		p.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
		window.setAttributes(p); // 设置生效

		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.mm_dialog_list_item, R.id.text_view, mOperations));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes after any row, so the cancel row needs no case of its own.
				gotoSelectPayWay(position);
				dialog.dismiss();
			}
		});

	}

	private void gotoSelectPayWay(int index) {
		switch (index) {
		case ITEM_ALI_PAY:
			loadPayParamsAndPay(mApplyId);
			break;
		}

	}

	/**
	 * Fetches the enrolment detail for the current user and site. The cache expiry is set to 0 so
	 * each visit reaches the server. A body that is not valid JSON shows a server-error toast,
	 * while a network failure is only logged.
	 */
	private void loadClassDetail(String orderId) {
		String url = Config.getBaseUrl() + "/student/clazzView.do";
		RequestParams rp = new RequestParams();
		rp.addQueryStringParameter("siteId", Organization.getSiteId(this));
		rp.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
		rp.addQueryStringParameter("applyId", orderId);
		rp.addQueryStringParameter("clazzId", mClassId);
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, rp, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				LogUtils.d(TAG, "onStart");
				// Each request overwrites this reference, so dismissDialog closes only the dialog
				// from the most recent request.
				mProgressDialog = Utils.createAndShowLoadingDialog(MyClassDetailActivity.this, true);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dismissDialog();
				String result = responseInfo.result;
				LogUtils.d(TAG, "onSuccess result=" + result);

				try {
					JSONObject root = new JSONObject(result);

					fillUI(root);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyClassDetailActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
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
	 * optString returns empty text for missing keys, so each label still shows its caption. Only
	 * the class-number line is hidden when its value is empty.
	 */
	private void fillUI(JSONObject root) throws JSONException {
		mOrganizationTv.setText("所属区域：" + root.optString("area"));
		mStatusTv.setText("状态：" + root.optString("applyStatusName"));

		String classNo = root.optString("classNo");
		if (TextUtils.isEmpty(classNo)) {
			mClassNoTv.setVisibility(View.GONE);
		} else {
			mClassNoTv.setVisibility(View.VISIBLE);
			mClassNoTv.setText("班级代码：" + classNo);
		}
		mReserveNoTv.setText("预约号码：" + root.optString("reserveNo"));
		mDeadDateTv.setText("过期时间：" + root.optString("deadDate"));
		mSchoolYearTv.setText("学年：" + root.optString("year"));
		mTermTv.setText("学期：" + root.optString("term"));
		mMajorTv.setText("专业：" + root.optString("spelName"));
		mMajorDegreeTv.setText("专业程度：" + root.optString("degree"));
		mClassDateTv.setText("开课/结课日期：" + root.optString("classDate"));
		mCourseTimesTv.setText("课次：" + root.optString("times"));
		mFeeTv.setText("总费用：" + root.optString("totalFees") + "元");
		mClassFeeTv.setText("学费明细：" + root.optString("classFee") + "元");
		mApplyLimitTv.setText("报名限制：" + root.optString("applyLimit"));
		mTimetableTv.setText("课表信息：" + root.optString("timeable"));
		mClassDescriptionTv.setText("课程描述：" + root.optString("descript"));

		// Any value other than "1" or "3", including a missing key, both hides the pay entry and
		// disables all six action buttons.
		String status = root.optString("applyStatus");
		// 1：显示立即支付，3：可进行班级操作
		if ("1".equals(status)) {
			mPayNowTv.setVisibility(View.VISIBLE);
		} else {
			mPayNowTv.setVisibility(View.GONE);
		}

		boolean enable = "3".equals(status);
		mMyCheckInBtn.setEnabled(enable);

		mMyHomeworkBtn.setEnabled(enable);

		mClassCommunicationBtn.setEnabled(enable);

		mClassNotificationBtn.setEnabled(enable);

		mTeacherCommentBtn.setEnabled(enable);

		mCourseCommentBtn.setEnabled(enable);
	}

	/**
	 * Requests the Alipay order parameters for this enrolment. If the reply has a "msg" key, that
	 * text is shown instead of paying. Otherwise the "paras" string is handed to a new PayRunnable
	 * thread. A JSON error here is only logged, with no toast.
	 */
	private void loadPayParamsAndPay(String orderId) {
		String url = Config.getBaseUrl() + "/alipay/aliprepayjson.do";
		RequestParams rp = new RequestParams();
		rp.addQueryStringParameter("siteId", Organization.getSiteId(this));
		rp.addQueryStringParameter("applyId", mApplyId);
		LogUtils.d(TAG, "url=" + url);
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, rp, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				LogUtils.d(TAG, "onStart");
				mProgressDialog = Utils.createAndShowLoadingDialog(MyClassDetailActivity.this, true);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dismissDialog();
				String result = responseInfo.result;
				LogUtils.d(TAG, "onSuccess result=" + result);
				try {
					JSONObject root = new JSONObject(result);
					if (root.has("msg")) {
						Toast.makeText(MyClassDetailActivity.this, root.optString("msg"), Toast.LENGTH_LONG).show();
					} else {
						String params = root.getString("paras");
						LogUtils.d(TAG, "params=" + params);
						// PayTask.pay blocks until the SDK flow finishes, so it runs on its own
						// thread instead of in this callback on the UI thread.
						Thread payThread = new Thread(new PayRunnable(params));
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

	class PayRunnable implements Runnable {
		private String order;

		public PayRunnable(String order) {
			this.order = order;
		}

		@Override
		public void run() {
			PayTask alipay = new PayTask(MyClassDetailActivity.this);
			// The raw result string is passed on unparsed; it is parsed in SafeHandler on the UI
			// thread, where toasts can be shown.
			String result = alipay.pay(order, true);
			Message msg = new Message();
			msg.what = SDK_PAY_FLAG;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}

	private boolean isPaySuccess() {
		return mPaySuccess;
	}

	private void setPaySuccess(boolean b) {
		mPaySuccess = b;
	}

	/**
	 * Holds the activity weakly, so a pay result that arrives after the activity is gone neither
	 * keeps it alive nor acts on it. Because the class is static, it carries no hidden reference
	 * to the outer instance.
	 */
	private static class SafeHandler extends Handler {
		private final WeakReference<Activity> mActivity;

		public SafeHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops the message once the activity has been collected, so no toast is built with a
			// null context.
			if (mActivity.get() == null) {
				return;
			}
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				LogUtils.d(TAG, "pay result=" + payResult.toString());
				// There are three outcomes: success sets mPaySuccess, a pending status only
				// informs the user, and every other status, including null, is reported as a
				// failure.
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(mActivity.get(), R.string.pay_success, Toast.LENGTH_SHORT).show();
					MyClassDetailActivity payActivity = ((MyClassDetailActivity) mActivity.get());
					if (!payActivity.isPaySuccess()) {
						payActivity.setPaySuccess(true);
					}
				} else {
					// "8000"代表等待支付结果确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(mActivity.get(), R.string.wait_pay_confirm, Toast.LENGTH_SHORT).show();
						LogUtils.d(TAG, mActivity.get().getString(R.string.wait_pay_confirm) + " result status[" + resultStatus + "]");
					} else {
						// 其他值判断为支付失败
						Toast.makeText(mActivity.get(), R.string.pay_failure, Toast.LENGTH_SHORT).show();
						LogUtils.d(TAG, mActivity.get().getString(R.string.pay_failure) + " result status[" + resultStatus + "]");
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Can be called before any dialog exists or after it has closed, since both request callbacks
	 * call it on every outcome.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
