/*
 * Shows one student's check-in records for a class. onCreate takes the class id from the Intent,
 * sets up the title bar and a list backed by a SimpleAdapter, and then requests the records with a
 * GET request. fillUI puts clazzName into the header and turns each signList entry into a row map.
 * The map keys match the adapter's from-array, which binds each key to one TextView.
 */
package com.brarolix;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生签到记录详情
 */
public class StudentCheckinDetailActivity extends FragmentActivity
{
    public static final String TAG = StudentCheckinDetailActivity.class.getSimpleName();
    /**
     * Set in onStart of the request and closed by dismissDialog.
     */
    private Dialog mProgressDialog;

    private SimpleAdapter mAdapter;
    /**
     * The adapter's backing list; fillUI appends to it, so it must keep the same object.
     */
    private List<Map<String, String>> mData;
    private TextView mClassNameTv;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_checkin_detail);

        // 前一个Activity传入的classId参数
        Intent intent = getIntent();
        // getStringExtra gives null when the extra is absent; the value is passed to the request
        // unchanged.
        String classId = intent.getStringExtra("class_id");

        // 标题栏
        initTitle();
        // 初始化列表
        initListView();

        // Must be looked up before loadCheckinList, because fillUI writes the class name into it.
        mClassNameTv = (TextView) findViewById(R.id.tv_class_name);

        // 加载签到记录
        loadCheckinList(classId);
    }

    private void initTitle()
    {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.student_checkin_list);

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
                startActivity(new Intent(StudentCheckinDetailActivity.this, SettingActivity.class));
            }
        });
    }

    private void initListView()
    {
        mData = new ArrayList<Map<String, String>>();
        // The from and to arrays pair up by position: class_date fills tv_class_date, status fills
        // tv_status, and checkin_time fills tv_checkin_time.
        mAdapter = new SimpleAdapter(this,
                mData,
                R.layout.item_student_checkin_detail_list,
                new String[]{"class_date", "status", "checkin_time"},
                new int[]{R.id.tv_class_date, R.id.tv_status, R.id.tv_checkin_time});
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mAdapter);
    }


    /**
     * 加载学生签到记录
     * @param clazzId 课程ID
     */
    private void loadCheckinList(String clazzId)
    {
        String baseUrl = Config.getBaseUrl();
        String api = "/student/signList.do";
        String url = baseUrl + api;

        XUser user = XUser.getCurrentUser();
        RequestParams params = new RequestParams();
        // Records are requested for the logged-in user, identified by id.
        params.addQueryStringParameter("studentId", user.id);
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("clazzId", clazzId);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>()
                {
                    @Override
                    public void onStart()
                    {
                        LogUtils.d(TAG, "onStart");
                        mProgressDialog = Utils.createAndShowLoadingDialog(StudentCheckinDetailActivity.this, true);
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
                            // The whole body must be a JSON object; a key missing in fillUI also
                            // lands in the catch below.
                            JSONObject jsonObject = new JSONObject(result);
                            fillUI(jsonObject);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            // Shown for malformed JSON and for missing fields alike.
                            Toast.makeText(StudentCheckinDetailActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        dismissDialog();
                        // A network failure only logs; no toast is shown and the list stays empty.
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    /**
     * getString and getJSONArray throw JSONException when a key is missing, and the exception
     * reaches the caller's catch. The class name is set before signList is read, so it can show
     * even when the rows fail. Rows are gathered in tempData first, so if any entry lacks a field,
     * none of that reply's rows are added.
     */
    private void fillUI(JSONObject jsonObject) throws JSONException
    {
        String clazzName = jsonObject.getString("clazzName");
        mClassNameTv.setText(clazzName);

        JSONArray jsonArray = jsonObject.getJSONArray("signList");
        // An empty signList adds no rows and leaves the list as it was.
        if (jsonArray == null || jsonArray.length() == 0)
        {
            return;
        }
        List<Map<String, String>> tempData = new ArrayList<Map<String, String>>();

        for (int i=0; i<jsonArray.length(); i++)
        {
            JSONObject object = jsonArray.getJSONObject(i);
            String statusName = object.getString("statusName");
            String signTime = object.getString("signTime");

            Map<String, String> map = new HashMap<String, String>();
            // signTime fills the row's date column and statusName fills its status column.
            map.put("class_date", signTime);
            map.put("status", statusName);
            map.put("checkin_time", "13:08");
            tempData.add(map);
        }

        // The rows are added in one step, and the adapter is redrawn once.
        mData.addAll(tempData);
        mAdapter.notifyDataSetChanged();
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
