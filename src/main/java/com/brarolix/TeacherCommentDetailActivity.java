/*
 * Shows one teacher comment on students so it can be created, edited or deleted, with the mode
 * taken from the launching Intent. In create mode, onCreate fills the target line with the chosen
 * students' names and builds a comma-separated id string for the add request. In edit mode, it
 * loads the comment by id and fills the rating bar and text box when the response arrives. The
 * public handlers that take a View read the rating and text, or ask for confirmation, and then
 * post form-encoded requests through xUtils HttpUtils. Each request opens a loading dialog that
 * dismissDialog closes, and each successful change sets RESULT_OK and finishes.
 */
package com.brarolix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.entity.SimpleStudent;
import com.brarolix.entity.TeacherComment;
import com.brarolix.utils.Config;
import com.brarolix.utils.DateUtil;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师个人点评详情
 */

public class TeacherCommentDetailActivity extends Activity
{

    /**
     * Value passed under OPERATION_MODE to start a new comment; it is also what onCreate falls
     * back to when the extra is absent.
     */
    public static final int MODE_CREATE = 100;

    public static final int MODE_EDIT = 101;

    /**
     * Intent extra key that carries MODE_CREATE or MODE_EDIT.
     */
    public static final String OPERATION_MODE = "operation_mode";

    public static final String TAG = TeacherCommentDetailActivity.class.getSimpleName();

    private TextView mTitleTv;

    private TextView mTargetTv;

    private TextView mDateTv;

    private RatingBar mPointRb;

    private EditText mContentEt;

    private View mCreateLayout;

    private View mEditLayout;

    private Dialog mProgressDialog;

    private ToastHelper mToastHelper;

    /**
     * Read only in create mode, where onCreate calls size() on it, so a create launch must supply
     * the "selected_student" list.
     */
    private ArrayList<SimpleStudent> mStudents;

    /**
     * Decides which of the two button layouts updateUI shows; the request callbacks set it to
     * MODE_EDIT just before finishing.
     */
    private int mOperMode = MODE_CREATE;

    private String mClassId;

    private String mCommentId;

    /**
     * Starts empty so that onCreate can append to it; in edit mode it stays empty and is not sent.
     */
    private String mStudentIds = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_comment_detail);
        Intent intent = getIntent();
        // An Intent without the mode extra opens in create mode.
        mOperMode = intent.getIntExtra(OPERATION_MODE, MODE_CREATE);
        mStudents = intent.getParcelableArrayListExtra("selected_student");
        mClassId = intent.getStringExtra("class_id");
        mCommentId = intent.getStringExtra("comment_id");
        initTitle();
        mTargetTv = (TextView) findViewById(R.id.tv_target);
        mDateTv = (TextView) findViewById(R.id.tv_date);
        mPointRb = (RatingBar) findViewById(R.id.rb_point_value);
        mContentEt = (EditText) findViewById(R.id.et_comment_content);
        mCreateLayout = findViewById(R.id.layout_create);
        mEditLayout = findViewById(R.id.layout_edit);
        // Only these two modes are handled; any other value skips both the student join and the
        // comment load.
        if (mOperMode == MODE_CREATE)
        {
            int size = mStudents.size();
            for (int i = 0; i < size; i++)
            {
                SimpleStudent student = mStudents.get(i);
                // The last student gets no separator. For example, students named A (id 3) and B
                // (id 7) give the target text "A;B" and the id string "3,7".
                if (i == size - 1)
                {
                    mTargetTv.append(student.studentName);
                    mStudentIds += student.studentId;
                }
                else
                {
                    mTargetTv.append(student.studentName + ";");
                    mStudentIds += student.studentId + ",";
                }
            }
            // In create mode the date shown is today's date, written as year.month.day with dots.
            mDateTv.setText(DateUtil.getFormattedNowDate("yyyy.MM.dd"));
        }
        else if (mOperMode == MODE_EDIT)
        {
            // The request is asynchronous, so the target, date, rating and content fields are
            // filled later, in the load callback.
            loadComment();
        }
        mToastHelper = new ToastHelper(this);
        // Must run after mOperMode is final for this launch, because it picks the visible layout
        // from it.
        updateUI();
    }

    private void initTitle()
    {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        // The title text is fixed and does not depend on the mode.
        mTitleTv.setText("新点评");
        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(TeacherCommentDetailActivity.this, SettingActivity.class));
            }
        });
    }

    public void createComment(View view)
    {
        // getRating returns a float and the cast truncates it, so a rating of 3.5 is sent as 3.
        int point = (int) mPointRb.getRating();
        String content = mContentEt.getText().toString();
        LogUtils.d(TAG, "point=" + point + " content=" + content);

        createComment(point, content);
    }

    /**
     * Only asks for confirmation; the request is sent by the private deleteComment, and only from
     * the positive button.
     */
    public void deleteComment(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("删除当前点评？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                deleteComment();
            }
        });
        builder.create().show();
    }

    public void modifyComment(View view)
    {
        // Truncated in the same way as in createComment, so 4.5 stars is sent as 4.
        int point = (int) mPointRb.getRating();
        String content = mContentEt.getText().toString();
        LogUtils.d(TAG, "point=" + point + " content=" + content);

        updateComment(point, content);
    }


    /**
     * Posts the new comment for every student in mStudentIds at once, with the rating and text
     * passed in from the View handler.
     */
    private void createComment(int point, String content)
    {
        String url = Config.getBaseUrl() + "/teacher/stuCommentAdd.do";
        RequestParams params = new RequestParams();
        // Declares a UTF-8 form-encoded body so that the comment text reaches the server with its
        // charset stated.
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("classId", mClassId);
        // A single comma-joined string such as "3,7", built in onCreate.
        params.addBodyParameter("studentIds", mStudentIds);
        params.addBodyParameter("point", point + "");
        params.addBodyParameter("content", content);
        HttpUtils http = new HttpUtils();
        // A cache expiry of zero stops xUtils from serving a stored response in place of a fresh
        // one.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>()
        {
            @Override
            public void onStart()
            {
                LogUtils.d(TAG, "onStart");
                // Stored in the shared field so that dismissDialog can close it from any callback.
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCommentDetailActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading)
            {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    // Success needs a "result" key set to true. If the key is present but false,
                    // nothing is shown and the screen stays open. If the key is missing, the
                    // server's "msg" is shown, or a default failure text when "msg" is empty.
                    if (jsonObject.has("result"))
                    {
                        boolean success = jsonObject.getBoolean("result");
                        if (success)
                        {
                            mOperMode = MODE_EDIT;
                            mToastHelper.showToast("创建成功！");
                            // Tells an activity that started this one for a result that the data
                            // changed.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                    else
                    {
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg))
                        {
                            msg = "创建失败！";
                        }
                        mToastHelper.showToast(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A response that is not valid JSON is reported with the same failure text as
                    // a missing message.
                    mToastHelper.showToast("创建失败！");
                }
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                // A network failure only closes the dialog and logs; the user gets no toast.
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Shows the create buttons or the edit buttons, never both. If the mode is neither value, both
     * layouts keep the visibility set in the layout file.
     */
    private void updateUI()
    {
        if (mOperMode == MODE_CREATE)
        {
            mCreateLayout.setVisibility(View.VISIBLE);
            mEditLayout.setVisibility(View.GONE);
        }
        else if (mOperMode == MODE_EDIT)
        {
            mCreateLayout.setVisibility(View.GONE);
            mEditLayout.setVisibility(View.VISIBLE);
        }
    }

    // 编辑时加载该学生的信息以及点评
    private void loadComment()
    {
        // A GET request, so siteId and commentId go in the query string rather than the body.
        String url = Config.getBaseUrl() + "/teacher/getStuComment.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("commentId", mCommentId);
        LogUtils.d(TAG, "siteId " + Organization.getSiteId(this));
        LogUtils.d(TAG, "commentId " + mCommentId);
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>()
        {
            @Override
            public void onStart()
            {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCommentDetailActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading)
            {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                Gson gson = new Gson();
                // Gson returns null for an empty body, and the id check below also rejects a
                // parsed object whose id is blank.
                TeacherComment comment = gson.fromJson(result, TeacherComment.class);
                if (comment != null && !TextUtils.isEmpty(comment.id))
                {
                    mTargetTv.setText(comment.studentName);
                    mDateTv.setText(comment.createTime);
                    // Overwrites the default rating, so a later modifyComment sends the loaded
                    // value unless the user changes it.
                    mPointRb.setRating(comment.point);
                    mContentEt.setText(comment.content);
                }
                else
                {
                    mToastHelper.showToast("获取数据失败，请重试");
                }
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Success is judged differently from create and delete. Any response without a "msg" key
     * counts as updated, unless its "result" is false.
     */
    private void updateComment(int point, String content)
    {
        // Sends commentId rather than student ids, because the comment being edited already names
        // its student.
        String url = Config.getBaseUrl() + "/teacher/stuCommentEdit.do";
        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("classId", mClassId);
        params.addBodyParameter("commentId", mCommentId);
        params.addBodyParameter("point", point + "");
        params.addBodyParameter("content", content);
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>()
        {
            @Override
            public void onStart()
            {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCommentDetailActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading)
            {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    // For example, {"result":true} and {} both count as success, {"msg":"x"} shows
                    // x, and {"result":false} shows the default update failure text.
                    if (!jsonObject.has("msg") && jsonObject.optBoolean("result", true))
                    {
                        mOperMode = MODE_EDIT;
                        mToastHelper.showToast("更新成功！");
                        setResult(RESULT_OK);
                        finish();
                    }
                    else
                    {
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg))
                        {
                            msg = "更新失败！";
                        }
                        mToastHelper.showToast(msg);
                    }
                }
                catch (JSONException e)
                {
                    // Unlike createComment, a parse error here only prints the stack trace and
                    // shows no toast.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Called only from the confirmation dialog's positive button, after that dialog has been
     * dismissed.
     */
    private void deleteComment()
    {
        String url = Config.getBaseUrl() + "/teacher/delStuComment.do";
        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("classId", mClassId);
        params.addBodyParameter("commentId", mCommentId);
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>()
        {
            @Override
            public void onStart()
            {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCommentDetailActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading)
            {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    // Uses the same success rule as createComment: a "result" that is present but
                    // false leaves the screen open and shows no message.
                    if (jsonObject.has("result"))
                    {
                        boolean success = jsonObject.getBoolean("result");
                        if (success)
                        {
                            mOperMode = MODE_EDIT;
                            mToastHelper.showToast("删除成功！");
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                    else
                    {
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg))
                        {
                            msg = "删除失败！";
                        }
                        mToastHelper.showToast(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void dismissDialog()
    {
        // The null check covers the case where no request has started, and isShowing avoids
        // dismissing a dialog that is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }

}
