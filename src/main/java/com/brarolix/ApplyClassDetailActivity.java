/*
 * Shows one training class fetched from the server, lets a logged-in user apply for it, and then
 * offers payment through the Alipay SDK. Control runs from onCreate, which reads the class id and
 * the "show" flag from the intent, to a detail GET whose JSON fills the views. The apply button
 * posts an application, and a reply carrying applyId stores it in mApplyId and opens a success
 * dialog. That dialog's pay button leads to a choice list, a request for payment parameters, a
 * background PayRunnable, and finally SafeHandler on the main thread, which reads the result
 * status. The three requests share mProgressDialog, and payment needs mApplyId from an earlier
 * apply reply.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.common.pay.PayResult;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyClassDetailActivity extends Activity {

    public static final String TAG = ApplyClassDetailActivity.class.getSimpleName();

    /**
     * Message.what code that PayRunnable uses to post the SDK result string; SafeHandler acts only
     * on this value and ignores any other.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Positions in the payment choice list, which must match the order of mOperations: index 0
     * starts the Alipay flow and index 1 only closes the list.
     */
    private static final int ITEM_ALI_PAY = 0;
    private static final int ITEM_CANCEL = 1;

    private TextView mTitleTv;

    private TextView mOrganizationTv;

    private TextView mStatusTv;

    private TextView mClassNoTv;

    private TextView mSchoolYearTv;

    private TextView mTermTv;

    private TextView mMajorTv;

    private TextView mDegreeTv;

    private TextView mClassDateTv;

    private TextView mCourseTimesTv;

    private TextView mTotalFeeTv;

    private TextView mClassFeeTv;

    private TextView mApplyLimitTv;

    private TextView mTimetableInfoTv;

    private TextView mClassDescriptionTv;

    private Button mApplyNowBtn;

    private View mNetApplyDivider;

    private LinearLayout mNetApplyNumLayout;

    private TextView mNetApplyNumTv;

    private TextView mQueuingNumTv;

    /**
     * Loading dialog created in the onStart of whichever request is running, and closed by
     * dismissDialog on success or failure.
     */
    private Dialog mProgressDialog;

    private ToastHelper mToastHelper;

    /**
     * Copied from the "show" intent extra. When true, fillUI reveals the network enrolment and
     * queue counts; otherwise it hides that row and its divider.
     */
    private boolean mShowNetworkNumbers = false;

    private String[] mOperations = new String[] {"支付宝", "取消"};

    /**
     * Created in onCreate on the main thread, so SafeHandler receives the payment result there
     * even though PayRunnable runs on a worker thread.
     */
    private Handler mHandler;

    /**
     * Set only from an apply reply that contains applyId and sent by loadPayParamsAndPay, so
     * payment can only follow a successful application made in this activity instance.
     */
    String mApplyId;

    /**
     * Set to true by SafeHandler on a successful status; nothing in this class sets it back to
     * false.
     */
    private boolean mPaySuccess = false;

    /**
     * Class id from the intent, sent as "id" in the detail request and as "clazzId" in the apply
     * request.
     */
    private String mClassId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_class_detail);

        mToastHelper = new ToastHelper(this);
        // The handler must exist before any payment can start, because PayRunnable posts straight
        // to it.
        mHandler = new SafeHandler(this);

        Intent intent = getIntent();
        mClassId = intent.getStringExtra("class_id");
        String className = intent.getStringExtra("class_name");
        mShowNetworkNumbers = intent.getBooleanExtra("show", false);
        initTitle(className);
        initUI();

        // The views are bound by initUI before this request, because the detail reply writes into
        // them through fillUI.
        loadTrainClassDetail(mClassId);
    }

    /**
     * Shows the intent's class name until the detail reply replaces it with the server's name in
     * fillUI, and wires the back button to finish and the settings icon to SettingActivity.
     */
    private void initTitle(String className) {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mTitleTv.setText(className);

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
                startActivity(new Intent(ApplyClassDetailActivity.this, SettingActivity.class));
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
        mApplyNowBtn = (Button) findViewById(R.id.btn_apply_now);
        mNetApplyNumTv = (TextView) findViewById(R.id.tv_net_apply_num);
        mQueuingNumTv = (TextView) findViewById(R.id.tv_queuing_num);
        mNetApplyNumLayout = (LinearLayout) findViewById(R.id.layout_net_apply_num);
        mNetApplyDivider = findViewById(R.id.view_divider_net_apply);
    }

    /**
     * Gate for the apply button. When the current user has no id (null or empty), it only shows a
     * login toast and sends nothing; otherwise it calls the private applyNow() that posts the
     * application.
     */
    public void applyNow(View view) {
        XUser user = XUser.getCurrentUser();
        if (TextUtils.isEmpty(user.id)) {
            mToastHelper.showToast("请先登录");
        } else {
            applyNow();
        }
    }

    /**
     * Builds the post-application dialog from the fields of the apply reply. When isPayable is
     * false, the pay button is hidden and disabled, leaving only cancel. When it is true, pressing
     * pay closes this dialog, disables the button and opens the payment choice list.
     */
    public void showSuccessDialog(String reserveNo, String spelName, String className, String applyFee,
                                  boolean isPayable, String tipMsg) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_apply_success,
                null, false);
        final Button payBtn = (Button) view.findViewById(R.id.btn_pay_now);
        final Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        if (!isPayable) {
            payBtn.setEnabled(false);
            payBtn.setVisibility(View.GONE);
            payBtn.setTextColor(0xff666666);
        }

        TextView applyNumberTv = (TextView) view.findViewById(R.id.tv_apply_number);
        TextView majorTv = (TextView) view.findViewById(R.id.tv_major);
        TextView classNameTv = (TextView) view.findViewById(R.id.tv_class_name);
        TextView feeTv = (TextView) view.findViewById(R.id.tv_fee);
        TextView applySuccessHintTv = (TextView) view.findViewById(R.id.tv_apply_success_hint);

        applyNumberTv.setText("预约号：" + reserveNo);
        majorTv.setText("专业：" + spelName);
        classNameTv.setText("班级：" + className);
        feeTv.setText("学费：" + applyFee);
        applySuccessHintTv.setText(tipMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog = builder.create();
        // The custom view is set on the window after show(), because AlertDialog installs its own
        // layout when first shown and would replace a view set earlier.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Widens the dialog to 90% of the screen width; for example, 1080 px gives (int)(1080 *
        // 0.9) = 972 px. The change takes effect only once written back with setAttributes.
        layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        window.setAttributes(layoutParams);

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                payBtn.setEnabled(false);
                showPay();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows mOperations as a tappable list in a plain dialog; a tap passes the position to
     * gotoSelectPayWay and then closes the list.
     */
    private void showPay() {
        View view = LayoutInflater.from(this).inflate(R.layout.mm_dialog_list, null, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Integer math multiplies before dividing, so 1080 px gives 2160 / 3 = 720 px, and 1001 px
        // gives 667 rather than the 666 that dividing first would give.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        window.setAttributes(layoutParams);

        listView.setAdapter(new ArrayAdapter<String>(this,
                R.layout.mm_dialog_list_item, R.id.text_view, mOperations));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoSelectPayWay(position);
                dialog.dismiss();
            }
        });
    }

    /**
     * Only ITEM_ALI_PAY starts a request; ITEM_CANCEL and any other position do nothing, and the
     * caller dismisses the list dialog either way.
     */
    private void gotoSelectPayWay(int which) {
        switch (which) {
            case ITEM_ALI_PAY:
                loadPayParamsAndPay(mApplyId);
                break;

            case ITEM_CANCEL:
                break;
        }
    }

    /**
     * Fetches the class detail by id, together with the site id and the current user's id, and
     * hands the parsed reply to fillUI.
     */
    private void loadTrainClassDetail(String classId) {
        String url = Config.getBaseUrl() + "/front/clazzView.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        params.addQueryStringParameter("id", classId);
        HttpUtils http = new HttpUtils();
        // Cache expiry of zero for this HttpUtils, so each opening of the screen asks the server
        // again instead of reusing a cached GET reply.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // The dialog reference is kept so that dismissDialog can close it from
                        // either onSuccess or onFailure.
                        mProgressDialog = Utils.createAndShowLoadingDialog(ApplyClassDetailActivity.this, true);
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
                            // Parsing into a JSONObject first rejects a body that is not a JSON
                            // object by throwing JSONException before Gson runs. That case is only
                            // printed, and the views stay as they were.
                            JSONObject jsonObject = new JSONObject(result);
                            Gson gson = new Gson();
                            // Gson maps the reply's fields onto MyClass by field name.
                            MyClass itemMyClass = gson.fromJson(jsonObject.toString(), MyClass.class);
                            fillUI(itemMyClass);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network failure only closes the loader and logs; the screen keeps the
                        // intent title and its unfilled fields.
                        dismissDialog();

                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    /**
     * Writes each MyClass field into its labelled view. The class-number row is hidden when
     * classNo is null or empty, the apply button's enabled state follows applyable, and the
     * network counts row appears only when mShowNetworkNumbers is set.
     */
    private void fillUI(MyClass itemMyClass) throws JSONException {
        mTitleTv.setText(itemMyClass.name);
        mOrganizationTv.setText("区域：" + itemMyClass.area);
        mSchoolYearTv.setText("学年：" + itemMyClass.year);
        mStatusTv.setText("状态：" + itemMyClass.frontStatusName);
        mTermTv.setText("学期：" + itemMyClass.term);
        mMajorTv.setText("专业：" + itemMyClass.spelName);
        mDegreeTv.setText("专业程度：" + itemMyClass.degree);
        mCourseTimesTv.setText("课次：" + itemMyClass.times);
        mTotalFeeTv.setText("总费用：" + itemMyClass.totalFees + "元");
        mApplyLimitTv.setText("报名限制：" + itemMyClass.applyLimit);
        mTimetableInfoTv.setText("课表信息：" + itemMyClass.timeable);
        mClassDescriptionTv.setText("班级描述：" + itemMyClass.descript);

        if (TextUtils.isEmpty(itemMyClass.classNo)) {
            mClassNoTv.setVisibility(View.GONE);
        } else {
            mClassNoTv.setVisibility(View.VISIBLE);
            mClassNoTv.setText("班级代码：" + itemMyClass.classNo);
        }

        mClassDateTv.setText("开课/结课日期：" + itemMyClass.classDate);
        mClassFeeTv.setText("学费明细：" + itemMyClass.classFee);
        mApplyNowBtn.setEnabled(itemMyClass.applyable);

        if (mShowNetworkNumbers) {
            mNetApplyNumLayout.setVisibility(View.VISIBLE);
            mNetApplyDivider.setVisibility(View.VISIBLE);
            mNetApplyNumTv.setText("网招人数：" + itemMyClass.netApplyNum);
            mQueuingNumTv.setText("预约人数：" + itemMyClass.queuingNum);
        } else {
            mNetApplyNumLayout.setVisibility(View.GONE);
            mNetApplyDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the application for mClassId as the current user. Any reply is toasted, preferring
     * "msg" and falling back to "result", which optString gives as empty if absent. Only a reply
     * with applyId stores that id and opens the success dialog, so a reply with just a message
     * ends the flow there.
     */
    private void applyNow() {
        String url = Config.getBaseUrl() + "/front/clazzApply.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        params.addQueryStringParameter("clazzId", mClassId);
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        mProgressDialog = Utils.createAndShowLoadingDialog(ApplyClassDetailActivity.this, true);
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
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("msg")) {
                                mToastHelper.showToast(jsonObject.optString("msg"));
                            } else {
                                mToastHelper.showToast(jsonObject.optString("result"));
                            }

                            if (jsonObject.has("applyId")) {
                                String reserveNo = jsonObject.optString("reserveNo");
                                String spelName = jsonObject.optString("spelName");
                                String className = jsonObject.optString("className");
                                String applyFee = jsonObject.optString("applyFee");
                                String tipMessage = jsonObject.optString("tipMessage");

                                mApplyId = jsonObject.optString("applyId");
                                // isPayable defaults to false when the key is absent, which hides
                                // the pay button in the success dialog.
                                boolean isPayable = jsonObject.optBoolean("isPayable", false);
                                showSuccessDialog(reserveNo, spelName, className, applyFee,
                                        isPayable, tipMessage);
                            }
                        } catch (JSONException e) {
                            // A body that is not a JSON object is only printed, so neither a toast
                            // nor a dialog appears.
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
     * Requests the Alipay order parameters for mApplyId. A reply with "msg" is shown as a long
     * toast and stops there. Otherwise "paras" is required: if it is absent, getString throws
     * JSONException, which is printed, and no payment starts.
     */
    private void loadPayParamsAndPay(String orderId) {
        String url = Config.getBaseUrl() + "/alipay/aliprepayjson.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("applyId", mApplyId);

        LogUtils.d(TAG, "url=" + url);

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        mProgressDialog = Utils.createAndShowLoadingDialog(ApplyClassDetailActivity.this, true);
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
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("msg")) {
                                Toast.makeText(ApplyClassDetailActivity.this,
                                        jsonObject.optString("msg"), Toast.LENGTH_LONG).show();
                            } else {
                                String order = jsonObject.getString("paras");
                                LogUtils.d(TAG, "params=" + order);
                                // The SDK call runs on its own thread; its result comes back
                                // through mHandler rather than through this callback.
                                Runnable payRunnable = new PayRunnable(order);
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dismissDialog();

                        // Logged at error level, unlike the detail and apply failures; no message
                        // reaches the user.
                        LogUtils.e(TAG, "onFailure msg=" + msg);
                    }
                });
    }

    /**
     * Passes the order string to the Alipay SDK's PayTask, whose pay() runs the payment flow on
     * this activity and returns a result string. That string is wrapped in an SDK_PAY_FLAG message
     * for SafeHandler, so the toasts are shown from the main thread.
     */
    class PayRunnable implements Runnable {
        private String order;

        public PayRunnable(String _order) {
            this.order = _order;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(ApplyClassDetailActivity.this);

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

    private void setPaySuccess(boolean success) {
        mPaySuccess = success;
    }

    /**
     * Closes the loading dialog only if one was created and is still showing, so calling this with
     * no dialog, or twice, does nothing extra.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Static, and holding the activity through a WeakReference, so a queued payment message does
     * not keep a finished activity from being garbage-collected; messages that arrive after
     * collection are dropped by the null check.
     */
    private static class SafeHandler extends Handler {


        private final WeakReference<Activity> mActivity;

        public SafeHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }

            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult parses the SDK's result string, and only its resultStatus decides
                    // which toast is shown.
                    PayResult payResult = new PayResult((String) msg.obj);
                    LogUtils.d(TAG, "pay result=" + payResult.toString());

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(mActivity.get(), R.string.pay_success, Toast.LENGTH_SHORT).show();
                        // The cast holds because onCreate is the only place SafeHandler is built,
                        // and it is passed this activity.
                        ApplyClassDetailActivity ttdActivity = (ApplyClassDetailActivity) mActivity.get();
                        if (!ttdActivity.isPaySuccess()) {
                            ttdActivity.setPaySuccess(true);
                        }
                    } else {
                        // "8000"代表还在等待支付结果确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(mActivity.get(), R.string.wait_pay_confirm, Toast.LENGTH_SHORT).show();
                            LogUtils.d(TAG, mActivity.get().getString(R.string.wait_pay_confirm) + " result status[" + resultStatus + "]");
                        } else {
                            // 其他值就判断为支付失败
                            Toast.makeText(mActivity.get(), R.string.pay_failure, Toast.LENGTH_SHORT).show();
                            LogUtils.d(TAG, mActivity.get().getString(R.string.pay_failure) + " result status[" + resultStatus + "]");
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }
}
