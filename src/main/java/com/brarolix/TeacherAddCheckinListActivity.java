/*
 * Shows a class's students so a teacher can mark each one present or absent and submit the marks.
 * onCreate reads the class id from the launching Intent and attaches an adapter over mCheckinList.
 * It then calls loadCheckinList, which posts to the server, fills that shared list and stores the
 * reply's mainId. Row taps and the select-all and deselect-all handlers only change each Checkin's
 * statusName and refresh the view. commit turns the whole list into a record string, and
 * editCheckin posts it with the stored mainId, closing the screen once the server answers.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 补点到
 */
public class TeacherAddCheckinListActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String TAG = TeacherAddCheckinListActivity.class.getSimpleName();

    /**
     * This is the same list object the adapter holds, so rows added here after a load show up once
     * notifyDataSetChanged is called.
     */
    private List<Checkin> mCheckinList;
    private AddCheckinAdapter mAdapter;

    private Dialog mProgressDialog;
    private ToastHelper mToastHelper;

    private ListView mListView;
    /**
     * Read from the "class_id" Intent extra and sent as clazzId on both requests.
     */
    private String mClassId;

    /**
     * Set from the load reply's mainId and sent back on submit, so a submit only carries a
     * server-given value after a load has succeeded.
     */
    private String mMainId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teacher_add_checkin_list);

        mClassId = getIntent().getStringExtra("class_id");

        initTitle();

        mToastHelper = new ToastHelper(this);

        mCheckinList = new ArrayList<Checkin>();
        mAdapter = new AddCheckinAdapter(this, mCheckinList);

        initListView();

        // The list and adapter must exist before the load starts, because the load's callback
        // appends to mCheckinList and notifies mAdapter.
        loadCheckinList();
    }

    private void initTitle() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("新增点到");

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        ImageView iv_setting = (ImageView) findViewById(R.id.iv_setting);
        iv_setting.setVisibility(View.VISIBLE);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TeacherAddCheckinListActivity.this, SettingActivity.class));
            }
        });
    }

    private void initListView() {
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setEmptyView(emptyView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * The single View parameter fits the form Android uses for click handlers named in a layout;
     * deselectAll and commit have the same form.
     */
    public void selectAll(View v) {
        mAdapter.selectAll();
    }

    public void deselectAll(View v) {
        mAdapter.deselectAll();
    }

    public void commit(View v) {
        // 全部提交
        List<Checkin> checkinList = mAdapter.getAllItems();
        // Every loaded row is sent, not only the checked ones. Each row becomes "studentId,flag;",
        // where flag is 1 for "已到" and 0 for anything else, including null. For example, s1
        // present and s2 absent give "s1,1;s2,0;". With no rows loaded, only a toast appears and
        // no request is made.
        int size = checkinList.size();
        if (size <= 0) {
            mToastHelper.showToast("请先选择");
        } else {
            StringBuilder studentRecords = new StringBuilder();
            for (int i = 0; i < size; i++) {
                Checkin c = checkinList.get(i);
                studentRecords.append(c.studentId);
                studentRecords.append(",");
                String signStatus = "已到".equals(c.statusName) ? "1" : "0";
                studentRecords.append(signStatus);
                studentRecords.append(";");
            }
            editCheckin(studentRecords.toString());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The status toggles between the two values. A null or unknown status is not "已到", so it
        // becomes "已到". Only the model changes, and the adapter redraws the check box from it.
        Checkin cc = (Checkin) parent.getItemAtPosition(position);

        if ("已到".equals(cc.statusName)) {
            cc.statusName = "未到";
        } else {
            cc.statusName = "已到";
        }
        mAdapter.notifyDataSetChanged();
    }

    private void loadCheckinList() {
        // The roster comes from signAdd.do, scoped by site, class and the current user's id.
        String url = Config.getBaseUrl() + "/teacher/signAdd.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("clazzId", mClassId);
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);

        HttpUtils http = new HttpUtils();
        // The cache expiry is zero for this HttpUtils instance, so a stored response is not
        // reused.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                // Each request start creates a new dialog and replaces the field; dismissDialog
                // later closes whichever dialog the field holds.
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherAddCheckinListActivity.this, true);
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
                    // getString and getJSONArray throw JSONException when a key is missing, and
                    // the catch then leaves the list unchanged. If only studentList is absent,
                    // mainId has already been stored.
                    mMainId = jsonObject.getString("mainId");

                    JSONArray jsonArray = jsonObject.getJSONArray("studentList");
                    Gson gson = new Gson();
                    // The anonymous TypeToken keeps the List<Checkin> element type that erasure
                    // would drop, so Gson builds Checkin objects. Their field names must match the
                    // JSON keys.
                    Type type = new TypeToken<List<Checkin>>() {
                    }.getType();
                    List<Checkin> tempList = gson.fromJson(jsonArray.toString(), type);
                    // The new rows are appended to the existing ones rather than replacing them.
                    mCheckinList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the dialog closes and the list stays as it was, so with no rows the
                // empty view is shown.
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void editCheckin(String studentRecords) {
        String url = Config.getBaseUrl() + "/teacher/signEdit.do";
        RequestParams params = new RequestParams();
        params.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("clazzId", mClassId);
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        // mainId links this edit to the record that the load returned.
        params.addQueryStringParameter("mainId", mMainId);
        params.addQueryStringParameter("studentRecords", studentRecords);

        LogUtils.d(TAG, "studentRecords " + studentRecords);

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherAddCheckinListActivity.this, true);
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
                    // A server message, when present, is shown as a toast.
                    if (jsonObject.has("msg")) {
                        mToastHelper.showToast(jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This runs after the try block, so the screen closes on any HTTP success, even
                // when the body is not valid JSON. On failure the screen stays open and the
                // teacher can commit again.
                finish();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void dismissDialog() {
        // The field is null when no request has started, and the isShowing check skips a dialog
        // that is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Wraps the activity's list without copying it. Selection state lives in each Checkin's
     * statusName, not in the adapter.
     */
    class AddCheckinAdapter extends BaseAdapter {
        private List<Checkin> mList;
        private LayoutInflater mLayoutInflater;

        public AddCheckinAdapter(Context context, List<Checkin> list) {
            mList = list;
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * 全选，更新数据
         */
        public void selectAll() {
            for (Checkin cc : mList) {
                cc.statusName = "已到";
            }
            notifyDataSetChanged();
        }

        /**
         * Marks every row "未到" and redraws the list.
         */
        public void deselectAll() {
            for (Checkin cc : mList) {
                cc.statusName = "未到";
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a new list of the rows whose status is exactly "已到", in their original order.
         */
        public List<Checkin> getSelectedItems() {
            List<Checkin> list = new ArrayList<Checkin>();
            for (Checkin cc : mList) {
                if (cc.statusName.equals("已到")) {
                    list.add(cc);
                }
            }
            return list;
        }

        public List<Checkin> getAllItems() {
            return mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // The view is inflated and its children looked up only for a fresh row. Recycled rows
            // reuse the ViewHolder stored in the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.item_add_checkin, parent, false);
                viewHolder.contentTv = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.checkIv = (ImageView) convertView.findViewById(R.id.iv_check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Checkin checkin = mList.get(position);
            viewHolder.contentTv.setText(checkin.studentName);

            // A null or empty status counts as unchecked, so a row that arrives without a status
            // draws an empty box.
            boolean isChecked = false;
            if (!TextUtils.isEmpty(checkin.statusName)) {
                if (checkin.statusName.equals("已到")) {
                    isChecked = true;
                }
            }

            viewHolder.checkIv.setImageResource(isChecked ? R.drawable.check_box_checked : R.drawable.check_box_normal);
            return convertView;
        }

        class ViewHolder {
            public TextView contentTv;
            public ImageView checkIv;
        }
    }

    /**
     * A plain data object filled by Gson from each studentList entry. statusName also serves as
     * the editable present or absent flag that commit reads.
     */
    class Checkin {
        /**
         * 学员名称
         */
        public String studentName;

        /**
         * 学员id
         */
        public String studentId;

        /**
         * 签到状态 已到，未到
         */
        public String statusName;

        public String takeDate;

        public String signDate;
    }
}
