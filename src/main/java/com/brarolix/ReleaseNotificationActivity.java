/*
 * Screen where a user writes a notice and posts it to one or more classes. It starts with a single
 * class, taken from the class_id and class_name extras, as the target. selectClass opens
 * TeacherSelectClassActivity, and onActivityResult replaces the target list with the classes it
 * returns. release(View) checks the targets and the text, joins the class ids, and passes them to
 * the private release, which posts the notice and closes the screen on success. A loading dialog
 * is shown from request start until either callback dismisses it.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseNotificationActivity extends Activity {
	private static final int REQUEST_SELECT_CLASS = 100;
	public static final String TAG = ReleaseNotificationActivity.class.getSimpleName();
	private String mClassId;
	private String mClassName;
	private EditText mContentEt;
	private TextView mNotificationTargetTv;
	/**
	 * Target classes; release(View) reads the ids and onActivityResult replaces the whole list.
	 */
	private ArrayList<MyClass> mSelectedClass;
	private ToastHelper mToastHelper;
	private Dialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_notification);
		Intent intent = getIntent();
		mClassId = intent.getStringExtra("class_id");
		mClassName = intent.getStringExtra("class_name");
		mSelectedClass = new ArrayList<MyClass>();
		mToastHelper = new ToastHelper(this);
		// Preselects the class that opened this screen; if the extras are absent the entry holds a
		// null id and name.
		MyClass myClass = new MyClass();
		myClass.id = mClassId;
		myClass.name = mClassName;
		mSelectedClass.add(myClass);
		initTitle();
		initUI();
	}

	private void initTitle() {
		((TextView) findViewById(R.id.tv_title))
				.setText(R.string.new_notification);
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
				startActivity(new Intent(ReleaseNotificationActivity.this,
                        SettingActivity.class));
			}
		});
	}
	
	private void initUI() {
		mContentEt = (EditText) findViewById(R.id.et_notification_content);
		mNotificationTargetTv = (TextView) findViewById(R.id.tv_notification_target);
		mNotificationTargetTv.setText(mClassName);
		TextView notificationTimeTv = (TextView) findViewById(R.id.tv_notification_time);
		// Shows the current device time once, in the default locale; it is display only and not
		// sent.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
		notificationTimeTv.setText(sdf.format(new Date()));
	}
	
	public void selectClass(View view) {
		Intent intent = new Intent(this, TeacherSelectClassActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_CLASS);
	}
	
	/**
	 * Rejects an empty target list and then empty text. Content is trimmed, so text of only spaces
	 * counts as empty.
	 */
	public void release(View view) {
		if (mSelectedClass.size() <= 0) {
			mToastHelper.showToast("请先选择通知对象");
		} else {
			String content = mContentEt.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				mToastHelper.showToast("请输入通知内容");
			} else {
		    	String classIds = "";
		    	// Joins ids with commas and no trailing comma: ids 12 and 15 give 12,15.
		    	for (int i = 0; i < mSelectedClass.size(); i++) {
		    		MyClass myClass = mSelectedClass.get(i);
		    		if (i == mSelectedClass.size() - 1) {
		    			classIds += myClass.id;
		    		} else {
		    			classIds += myClass.id + ",";
			    	}
		    	}
		    	release(classIds, content);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_SELECT_CLASS) {
				// Replaces the targets wholesale; if the picker returns an empty list,
				// release(View) will refuse to post.
				mSelectedClass = (ArrayList<MyClass>) data.getSerializableExtra("selected_classes");
				String classNames = "";
				for (MyClass myClass : mSelectedClass) {
					// Names are joined with a semicolon after each one, so A and B show as A;B;.
					classNames += myClass.name + ";";
				}
				mNotificationTargetTv.setText(classNames);
			}
		}
	}

	/**
	 * Posts the notice with siteId, the current Dean's id as userId, the joined class ids and the
	 * content.
	 */
	private void release(String classIds, String content) {
		String url = Config.getBaseUrl() + "/teacher/noticeAdd.do";
        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("classIds", classIds);
        params.addBodyParameter("content", content);
        LogUtils.d(TAG, "url=" + url);
        LogUtils.d(TAG, "siteId=" + Organization.getSiteId(this));
        LogUtils.d(TAG, "userId=" + Dean.getCurrentDean().id);
        LogUtils.d(TAG, "classIds=" + classIds);
        LogUtils.d(TAG, "content=" + content);
        HttpUtils http = new HttpUtils();
        // Sets the cache expiry to zero for this request.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // The dialog is kept in mProgressDialog so both callbacks can dismiss it.
                        mProgressDialog = Utils.createAndShowLoadingDialog(ReleaseNotificationActivity.this, true);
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
                            // A missing or non-boolean result counts as failure; only true
                            // finishes the screen.
                            boolean success = jsonObject.optBoolean("result", false);
                            if (!success) {
                                mToastHelper.showToast("发布失败");
                            } else {
                                mToastHelper.showToast("发布成功");
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mToastHelper.showToast("发布失败");
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    	// A network failure only closes the dialog and logs; the screen stays open
                    	// with the text intact for another try.
                    	dismissDialog();
                        LogUtils.d(TAG, "onFailure " + msg);

                    }
                });
	}
	
	/**
	 * Checks that the dialog exists and is showing first, so a callback that arrives before
	 * onStart or after a dismissal does nothing.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
