/*
 * Shows one homework assignment with the student's reply and the teacher's grading, fetched by the
 * id passed as the "homework_id" extra. onCreate builds the first image adapter, wires the views,
 * then sends one GET. fillUI spreads the JSON reply over the text fields, the rating bar and two
 * image grids; a reply carrying "msg" is shown as a toast instead. fillUI also keeps the whole
 * reply as mHomeworkString, which doHomework hands to the answering screen. When that screen
 * returns RESULT_OK, this activity passes RESULT_OK to its own caller and closes.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.ImageAdapter;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人作业详细信息
 */
public class MyHomeworkDetailActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String TAG = MyHomeworkDetailActivity.class.getSimpleName();

    /**
     * Request code for the answering screen; onActivityResult reacts to RESULT_OK only under this
     * code.
     */
    private static final int REQUEST_DO_HOMEWORK = 100;

    private TextView mTitleTv;

    private TextView mCourseNameTv;

    private TextView mCourseTimesTv;

    private TextView mStatusTv;

    private TextView mHomeworkTitleTv;

    private TextView mReleaseTimeTv;

    private TextView mHomeworkSwitchTv;

    private LinearLayout mHomeworkContentLayout;

    private TextView mHomeworkTextContentTv;

    private GridView mGridView;

    /**
     * Image addresses of the teacher's assignment, created in onCreate and filled only by fillUI;
     * passed whole to the picture viewer when an item in the first grid is tapped.
     */
    private ArrayList<Uri> mUris;

    private ImageAdapter mAdapter;

    private TextView mReHomeworkTitleTv;

    private TextView mReHomeworkSwitchTv;

    private LinearLayout mReHomeworkContentLayout;

    private TextView mReHomeworkContentTv;

    private GridView mReGridView;

    /**
     * Image addresses of the student's reply. Unlike mUris it is initialized at declaration, and
     * fillUI fills it the same way.
     */
    private ArrayList<Uri> mReUriList = new ArrayList<Uri>();

    private ImageAdapter mReAdapter;

    private TextView mDiscussTitleTv;

    private TextView mDiscussTimeTv;

    private RatingBar mPointRb;

    private TextView mDiscussTv;

    /**
     * Loading dialog created in the request's onStart; it stays null until a request starts, which
     * dismissDialog allows for.
     */
    private Dialog mProgressDialog;

    private ToastHelper mToastHelper;

    /**
     * 作业详细信息的JSON字符串
     */
    private String mHomeworkString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_homework_detail);

        // Read before the views are set up and passed as given to loadHomeworkDetail as the
        // workId.
        String homeworkId = getIntent().getStringExtra("homework_id");

        mToastHelper = new ToastHelper(this);

        // mAdapter must exist before initUI, which attaches it to the first grid.
        mUris = new ArrayList<Uri>();
        mAdapter = new ImageAdapter(this, mUris);

        initTitle();

        // The request must come after initUI, because fillUI writes into the views that initUI
        // finds.
        initUI();

        // 加载作业详细信息
        loadHomeworkDetail(homeworkId);
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        // Made visible here; tapping it opens the settings screen while this activity stays on the
        // back stack.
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
                startActivity(new Intent(MyHomeworkDetailActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initUI() {
        mCourseNameTv = (TextView) findViewById(R.id.tv_course_name);
        mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);
        mStatusTv = (TextView) findViewById(R.id.tv_status);
        mHomeworkTitleTv = (TextView) findViewById(R.id.tv_homework_title);
        mReleaseTimeTv = (TextView) findViewById(R.id.tv_release_time);
        mHomeworkSwitchTv = (TextView) findViewById(R.id.tv_homework_switch);
        mHomeworkContentLayout = (LinearLayout) findViewById(R.id.layout_homework_content);
        mHomeworkTextContentTv = (TextView) findViewById(R.id.tv_homework_text_content);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mReHomeworkTitleTv = (TextView) findViewById(R.id.tv_re_homework_title);
        mReHomeworkSwitchTv = (TextView) findViewById(R.id.tv_re_homework_switch);
        mReHomeworkContentLayout = (LinearLayout) findViewById(R.id.layout_re_homework_content);
        mReHomeworkContentTv = (TextView) findViewById(R.id.tv_re_homework_content);

        // The assignment body starts hidden, with the expand label and a down arrow. The reply
        // section keeps the visibility its layout gives it, while its switch shows the collapse
        // label with an up arrow. The switch methods decide by the current visibility, so these
        // starting labels only match if the reply section starts visible.
        mHomeworkContentLayout.setVisibility(View.GONE);
        mHomeworkSwitchTv.setText(R.string.expand);
        mHomeworkSwitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down,
                0);
        mReHomeworkSwitchTv.setText(R.string.collapse);
        mReHomeworkSwitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_up,
                0);
        mReGridView = (GridView) findViewById(R.id.re_grid_view);
        mDiscussTitleTv = (TextView) findViewById(R.id.tv_discuss_title);
        mDiscussTimeTv = (TextView) findViewById(R.id.tv_discuss_time);
        mPointRb = (RatingBar) findViewById(R.id.rb_point_value);
        mDiscussTv = (TextView) findViewById(R.id.tv_discuss);
        mReAdapter = new ImageAdapter(this, mReUriList);
        mReGridView.setAdapter(mReAdapter);
        mReGridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ViewMultiPictureActivity.class);
        // Both grids share this listener, so the parent's id picks which list the viewer gets; any
        // other id leaves the "uris" extra unset while "selected_index" is still added.
        switch (parent.getId()) {
        case R.id.grid_view:
            intent.putParcelableArrayListExtra("uris", mUris);
            break;
        case R.id.re_grid_view:
            intent.putParcelableArrayListExtra("uris", mReUriList);
            break;
        }
        intent.putExtra("selected_index", position);
        startActivity(intent);
    }

    /**
     * 切换显示教师作业
     * 
     * @param view
     */
    public void switchHomework(View view) {
        // Here expand is true when the body is currently shown. Visible: hide it and show the
        // expand label with a down arrow. Hidden: show it and show the collapse label with an up
        // arrow.
        boolean expand = mHomeworkContentLayout.getVisibility() == View.VISIBLE;
        int visibility = expand ? View.GONE : View.VISIBLE;
        mHomeworkContentLayout.setVisibility(visibility);
        int resId = expand ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up;
        mHomeworkSwitchTv.setText(expand ? R.string.expand : R.string.collapse);
        mHomeworkSwitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    /**
     * 切换显示我的作业
     * 
     * @param view
     */
    public void switchReHomework(View view) {
        // Same toggle as switchHomework, applied to the reply section and its switch.
        boolean expand = mReHomeworkContentLayout.getVisibility() == View.VISIBLE;
        int visibility = expand ? View.GONE : View.VISIBLE;
        mReHomeworkContentLayout.setVisibility(visibility);
        int resId = expand ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up;
        mReHomeworkSwitchTv.setText(expand ? R.string.expand : R.string.collapse);
        mReHomeworkSwitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    /**
     * 返回键响应
     * 
     * @param view
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * 点击：我要做作业
     * 
     * @param view
     */
    public void doHomework(View view) {
        Intent intent = new Intent(this, DoHomeworkActivity.class);
        // Null until fillUI has run, so tapping before the detail has loaded passes no homework
        // data.
        intent.putExtra("homework", mHomeworkString);
        startActivityForResult(intent, REQUEST_DO_HOMEWORK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled and other results are ignored. On RESULT_OK from the answering screen,
        // RESULT_OK is handed on before closing, so a caller such as the homework list, which
        // reloads on RESULT_OK, refreshes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_DO_HOMEWORK:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
        }
    }

    /**
     * 点击查看班级通知
     * 
     * @param view
     */
    public void gotoClassNotification(View view) {
        Intent intent = new Intent(this, MyNotificationActivity.class);
        startActivity(intent);
    }

    /**
     * 点击查看老师评语
     * 
     * @param view
     */
    public void gotoTeacherComment(View view) {
        Intent intent = new Intent(this, MyCommentListActivity.class);
        startActivity(intent);
    }

    /**
     * 加载作业详细信息
     */
    private void loadHomeworkDetail(String workId) {
        String url = Config.getBaseUrl() + "/student/stuWorkGet.do";
        RequestParams params = new RequestParams();
        // Site, current student and assignment ids go out as query parameters of a GET.
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        params.addQueryStringParameter("workId", workId);

        HttpUtils http = new HttpUtils();
        // An expiry of 0 keeps xUtils from answering this GET from its response cache, so each
        // opening fetches fresh data.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                // The returned dialog is kept so dismissDialog can close it on success or failure.
                mProgressDialog = Utils.createAndShowLoadingDialog(MyHomeworkDetailActivity.this,
                        true);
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
                    JSONObject object = new JSONObject(result);
                    // Any reply with a "msg" key is treated as a message to show: it is toasted
                    // and no view is filled. A body that is not a JSON object, or a required key
                    // missing inside fillUI, lands in the catch below.
                    if (object.has("msg")) {
                        mToastHelper.showToast(object.optString("msg"));
                    } else {
                        fillUI(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mToastHelper.showToast(R.string.server_error);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A transport failure only closes the dialog and logs; the views keep their layout
                // text and no toast is shown.
                dismissDialog();

                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * 填充界面
     * 
     * @param object
     * @throws JSONException
     */
    private void fillUI(JSONObject object) throws JSONException {
        // Saved first, so doHomework gets the full reply even if a later getString throws.
        mHomeworkString = object.toString();
        // getString throws JSONException when a key is missing. onSuccess prints that exception
        // and shows a server-error toast; fields set before the missing key keep their new text
        // and the rest keep their layout text. The required keys are className, statusName, title and workTime.
        mCourseNameTv.setText("课程：" + object.getString("className"));
        // The lesson-count label gets no value from the reply.
        mCourseTimesTv.setText("课次：");
        mStatusTv.setText("状态：" + object.getString("statusName"));
        mHomeworkTitleTv.setText(object.getString("title"));
        mTitleTv.setText(object.getString("title"));
        mReleaseTimeTv.setText("发布时间：" + object.getString("workTime"));
        mHomeworkTextContentTv.setText(object.optString("workRemark"));
        mReHomeworkTitleTv.setText("Re：" + object.getString("title"));
        // optString returns an empty string when the key is absent, so missing remarks blank the
        // field rather than failing.
        mReHomeworkContentTv.setText(object.optString("reWrokRemark"));

        String discussTime = object.optString("discussTime");
        // optInt yields 0 for a missing or non-numeric point, giving an empty rating bar.
        int point = object.optInt("point");
        String discuss = object.optString("discuss");

        mDiscussTitleTv.setText("批改：Re:" + object.getString("title"));
        mDiscussTimeTv.setText("批改时间：" + discussTime);
        mPointRb.setRating(point);
        mDiscussTv.setText(discuss);

        // 填充下面两个GridView
        JSONArray homeworkArray = object.optJSONArray("workfiles");
        // Entries whose filePath is missing or empty are skipped, so
        // [{"filePath":"a"},{"filePath":""}] adds one Uri. An element that is not an object makes
        // getJSONObject throw into the catch in onSuccess.
        if (homeworkArray != null && homeworkArray.length() > 0) {
            for (int i = 0; i < homeworkArray.length(); i++) {
                JSONObject temp = homeworkArray.getJSONObject(i);
                String url = temp.optString("filePath");
                if (!TextUtils.isEmpty(url)) {
                    mUris.add(Uri.parse(url));
                }
            }

            // The list is appended to and never cleared. That works because fillUI is reached only
            // through the single load started in onCreate.
            mAdapter.notifyDataSetChanged();
        }

        JSONArray reHomeworkArray = object.optJSONArray("reWorkfiles");
        // Same filtering for the reply's files, feeding the second grid.
        if (reHomeworkArray != null && reHomeworkArray.length() > 0) {
            for (int i = 0; i < reHomeworkArray.length(); i++) {
                JSONObject temp = reHomeworkArray.getJSONObject(i);
                String url = temp.optString("filePath");
                if (!TextUtils.isEmpty(url)) {
                    mReUriList.add(Uri.parse(url));
                }
            }

            mReAdapter.notifyDataSetChanged();
        }
    }

    private void dismissDialog() {
        // The null check covers the case where no request has started yet; the isShowing check
        // covers a dialog that is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
