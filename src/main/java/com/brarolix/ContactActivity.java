/*
 * Fetches the campuses of the stored organisation and lists each one's name and its
 * address-and-phone text. onCreate sets up the title bar and the list, then calls loadContacts.
 * loadContacts sends a GET with the siteId, and a JSON array reply refills mAreaList and redraws
 * the ContactAdapter. An error object in the reply only shows a toast. A loading dialog opened in
 * onStart is closed through dismissDialog on both success and failure.
 */
package com.brarolix;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.brarolix.entity.Area;
import com.brarolix.entity.Organization;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系我们：the organisation's campuses (Config.XURL.CONTACT_US), each with its address and phone.
 */
public class ContactActivity extends Activity {

    public static final String TAG = ContactActivity.class.getSimpleName();
    /**
     * The adapter reads this list directly. It is changed only in onSuccess, which calls
     * notifyDataSetChanged right after.
     */
    private List<Area> mAreaList = new ArrayList<Area>();
    private ContactAdapter mAdapter;
    private ToastHelper mToastHelper;
    /**
     * Set in onStart of the request and closed through dismissDialog. It stays null until the
     * request starts.
     */
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        mToastHelper = new ToastHelper(this);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.contact_us);
        // INVISIBLE rather than GONE, so the icon's space in the title bar is kept.
        findViewById(R.id.iv_setting).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.list_view);
        // The empty view shows until the request fills the list. It stays if the reply is an error
        // object, an empty array or a failure.
        listView.setEmptyView(findViewById(R.id.empty_view));
        mAdapter = new ContactAdapter();
        listView.setAdapter(mAdapter);
        loadContacts();
    }

    private void loadContacts() {
        String url = Config.getBaseUrl() + Config.XURL.CONTACT_US;
        RequestParams params = new RequestParams();
        // The server picks campuses by the organisation that was chosen earlier and stored through
        // Organization.
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                mProgressDialog = Utils.createAndShowLoadingDialog(ContactActivity.this, true);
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
                    // A reply that is an object rather than an array is treated as an error: its
                    // "msg" text is shown as a toast and the list is left unchanged.
                    if (result.trim().startsWith("{")) {
                        mToastHelper.showToast(new JSONObject(result).optString("msg"));
                        return;
                    }
                    // Parsing with JSONArray first makes a malformed reply throw a JSONException,
                    // caught below. Gson then maps the array's text onto a List of Area.
                    JSONArray jsonArray = new JSONArray(result);
                    List<Area> tempList = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<Area>>() {
                    }.getType());
                    // Clearing and then adding keeps the same list object the adapter reads. An
                    // empty array leaves the list empty and the empty view visible.
                    mAreaList.clear();
                    mAreaList.addAll(tempList);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                // Every transport failure shows the same network-error toast, and the msg text
                // from the library is not shown.
                mToastHelper.showToast(R.string.rc_network_error);
            }
        });
    }

    /**
     * Checks for null (no request started) and for a dialog already closed, because both callbacks
     * call this.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Holds no data of its own and reads mAreaList of the enclosing activity; item ids are just
     * positions.
     */
    class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAreaList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAreaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. Both of its texts are set again below, so no text
            // from an earlier campus remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(ContactActivity.this).inflate(R.layout.item_contact_us, parent, false);
            }
            Area area = mAreaList.get(position);
            ((TextView) convertView.findViewById(R.id.tv_area)).setText(area.resName);
            // remark holds the campus's address and phone
            ((TextView) convertView.findViewById(R.id.tv_address)).setText(area.remark);
            return convertView;
        }
    }
}
