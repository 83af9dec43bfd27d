/*
 * Lets the user pick one or more students of a class and opens TeacherCommentDetailActivity with
 * them. onCreate reads the class id, the class name and a destination code from the launching
 * Intent. It then builds the title bar and the list, and fetches the class's students with a GET
 * request. The parsed rows are appended to the single list that the SelectStudentAdapter shares.
 * In normal mode a tap sends just that student and closes this screen; after gotoEdit, taps toggle
 * selection, the title shows the count, and create sends the whole selected set.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.SelectStudentAdapter;
import com.brarolix.entity.Organization;
import com.brarolix.entity.SimpleStudent;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 选择单个或多个学生
 */
public class SelectStudentActivity extends Activity
        implements AdapterView.OnItemClickListener
{
    public static final String TAG = SelectStudentActivity.class.getSimpleName();
    /**
     * Default for the WHERE extra, and also sent as "operation_mode" to the detail screen.
     */
    public static final int CREATE_COMMENT = 100;
    /**
     * Extra key under which the chosen students are passed as a parcelable ArrayList.
     */
    public static final String SELECTED_STUDENT = "selected_student";
    /**
     * Extra key read in onCreate to decide where a selection goes; when the extra is absent,
     * CREATE_COMMENT is used.
     */
    public static final String WHERE = "go_to_where";

    /**
     * Set in onStart of the load request and closed by dismissDialog; it is null until the first
     * request starts.
     */
    private Dialog mProgressDialog;
    private List<SimpleStudent> mStudentList;
    private SelectStudentAdapter mAdapter;
    private ListView mListView;
    private TextView mTitleTv;
    private View mNormalPanel, mEditPanel;

    private int mGotoWhere = CREATE_COMMENT;
    private String mClassId;
    private String mClassName;
    /**
     * False until gotoEdit runs, and nothing here sets it back. It decides whether onItemClick
     * toggles a row or opens the detail screen at once.
     */
    private boolean mIsEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_student_list);


        Intent intent = getIntent();
        // The extras are read before initUI, because initUI shows mClassName and loadStudentList
        // sends mClassId.
        mClassId = intent.getStringExtra("class_id");
        mClassName = intent.getStringExtra("class_name");
        mGotoWhere = intent.getIntExtra(WHERE, CREATE_COMMENT);
        // 标题栏
        initTitle();
        // 界面
        initUI();
        // false appends to the empty list just created in initUI.
        loadStudentList(false);
    }

    private void initTitle()
    {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        // Replaced by the selection count once updateTitle runs in edit mode.
        mTitleTv.setText("选择点评对象");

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
                startActivity(new Intent(SelectStudentActivity.this, SettingActivity.class));
            }
        });
    }

    private void initUI()
    {
        mNormalPanel = findViewById(R.id.layout_normal);
        mEditPanel = findViewById(R.id.layout_edit);


        TextView classNameTv = (TextView)findViewById(R.id.tv_class_name);
        TextView dateTv = (TextView)findViewById(R.id.tv_date);
        classNameTv.setText("课程：" + mClassName);
        // Shows today's device date as year.month.day with zero-padded month and day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        dateTv.setText("日期：" + format.format(new Date()));

        mListView = (ListView) findViewById(R.id.list_view);

        // The adapter keeps this same list. loadStudentList mutates it in place, so the field must
        // not be reassigned after this.
        mStudentList = new ArrayList<SimpleStudent>();

        mAdapter = new SelectStudentAdapter(this, mStudentList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
    }

    /**
     * Reads the count from the adapter, so it must run after every change to the selection, as
     * selectAll, deselectAll and onItemClick do.
     */
    public void updateTitle()
    {
        int count = mAdapter.getSelectedCount();
        mTitleTv.setText("已选" + count + "个对象");
    }

    /**
     * The public (View) signature is the form Android needs for an onClick method named in a
     * layout. It swaps the normal panel for the edit panel and redraws the rows in selection mode.
     */
    public void gotoEdit(View view)
    {
        mIsEdit = true;
        mNormalPanel.setVisibility(View.GONE);
        mEditPanel.setVisibility(View.VISIBLE);

        mAdapter.setEditMode(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves without passing on any selection.
     */
    public void cancel(View view)
    {
        finish();
    }

    public void selectAll(View view)
    {
        mAdapter.selectAll();
        updateTitle();
    }

    public void deselectAll(View view)
    {
        mAdapter.deselectAll();
        updateTitle();
    }

    /**
     * Sends every selected student to the detail screen. Unlike a tap in normal mode, it keeps
     * this screen open. An empty selection still starts the detail screen, with an empty list.
     */
    public void create(View view)
    {
        Set<SimpleStudent> students = mAdapter.getSelectedItem();
        if (mGotoWhere == CREATE_COMMENT)
        {
            Intent intent = new Intent(this, TeacherCommentDetailActivity.class);
            // putParcelableArrayListExtra needs an ArrayList, so the adapter's Set is copied; the
            // order follows the set's iteration order.
            intent.putParcelableArrayListExtra(SELECTED_STUDENT, new ArrayList<SimpleStudent>(students));
            intent.putExtra("operation_mode", CREATE_COMMENT);
            intent.putExtra("class_id", mClassId);
            startActivity(intent);
        }
        else if (mGotoWhere == 101)
        {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter supplies the SimpleStudent for the tapped row.
        SimpleStudent student = (SimpleStudent) parent.getItemAtPosition(position);
        if (mIsEdit)
        {
            mAdapter.toggleItemState(student);
            updateTitle();
        }
        else
        {
            // The detail screen reads a list, so a single tap is wrapped in a one-element list.
            ArrayList<SimpleStudent> students = new ArrayList<SimpleStudent>();
            students.add(student);

            if (mGotoWhere == CREATE_COMMENT)
            {
                Intent intent = new Intent(this, TeacherCommentDetailActivity.class);
                intent.putParcelableArrayListExtra(SELECTED_STUDENT, students);
                intent.putExtra("operation_mode", CREATE_COMMENT);
                intent.putExtra("class_id", mClassId);
                startActivity(intent);
                // Closing after the start means Back from the detail screen skips this picker.
                finish();
            }
            else if (mGotoWhere == 101)
            {
            }
        }
    }

    /**
     * Sends siteId and classId, and maps the JSON array reply through Gson into SimpleStudent
     * objects appended to mStudentList. When clear is true, the old rows are removed only after a
     * successful parse, so a failed request keeps the current list.
     */
    private void loadStudentList(boolean clear)
    {
        XUser.getCurrentUser();
        String baseUrl = Config.getBaseUrl();
        String api = "/common/classStudentList.do";
        String url = baseUrl + api;

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("classId", mClassId);

        HttpUtils http = new HttpUtils();
        // 禁用缓存
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>()
                {
                    @Override
                    public void onStart()
                    {
                        LogUtils.d(TAG, "onStart");
                        // Stored in the field so that onSuccess and onFailure can close it through
                        // dismissDialog.
                        mProgressDialog = Utils.createAndShowLoadingDialog(SelectStudentActivity.this, true);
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
                            // The body must be a top-level JSON array. On a JSONException the list
                            // is left unchanged and a failure toast is shown.
                            JSONArray jsonArray = new JSONArray(result);
                            Gson gson = new Gson();
                            final Type type = new TypeToken<List<SimpleStudent>>()
                            {
                            }.getType();
                            // The TypeToken keeps the generic element type, so Gson builds
                            // SimpleStudent objects rather than plain maps.
                            List<SimpleStudent> tempList
                                    = gson.fromJson(jsonArray.toString(), type);

                            if (clear)
                            {
                                mStudentList.clear();
                                mAdapter.notifyDataSetChanged();
                            }

                            mStudentList.addAll(tempList);
                            // A single notify after the append redraws the rows with the new
                            // students.
                            mAdapter.notifyDataSetChanged();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            new ToastHelper(SelectStudentActivity.this).showToast("获取数据失败，请重试");
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        dismissDialog();
                        // A network failure only logs; the list stays as it was and no toast is
                        // shown, unlike a parse failure.
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    /**
     * The null check covers a callback that arrives before onStart set the dialog; isShowing
     * avoids dismissing it twice.
     */
    private void dismissDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }
}
