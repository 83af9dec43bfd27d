/*
 * Shows a student's check-ins for today and per-class attendance totals in two vertical containers
 * taken from the inflated layout. Once the view exists, one GET request fetches today's list, and
 * whether it succeeds or fails its callback starts a second GET for the statistics. Each response
 * is parsed as a JSON array, and every element becomes a horizontal row of text cells followed by
 * a thin divider under the matching container. Both requests share one progress-dialog field, and
 * tapping a statistics row opens a detail screen for that class.
 */
package com.brarolix.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.R;
import com.brarolix.StudentCheckinDetailActivity;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.DensityUtil;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentCheckinFragment extends Fragment {
    /**
     * Log tag shared by every callback in this class, taken from the simple class name.
     */
    private static final String TAG = StudentCheckinFragment.class.getSimpleName();
    /**
     * Container that receives one row plus one divider per entry of today's check-in response; set
     * in onCreateView and read by addCheckin.
     */
    private LinearLayout mTodayCheckinLayout;
    /**
     * Container for the per-class totals rows built by addStatistics; clicks on its rows open the
     * class detail screen.
     */
    private LinearLayout mStatisticsLayout;
    /**
     * Holds whichever loading dialog the running request opened; it stays null until the first
     * request starts, which dismissDialog tolerates.
     */
    private Dialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves adding the view to the fragment machinery,
        // which expects the returned view to be unattached.
        View v = inflater.inflate(R.layout.fragment_student_checkin, container, false);
        mTodayCheckinLayout = (LinearLayout) v.findViewById(R.id.layout_today_checkin);
        mStatisticsLayout = (LinearLayout) v.findViewById(R.id.layout_statistics);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here rather than in onCreate because the two container fields are only
        // assigned in onCreateView, and the response handlers append to them.
        loadStudentCheckin();
    }

    /**
     * A null or empty array draws nothing. If an element is not a JSON object, getJSONObject
     * throws, so rows already added stay and the remaining entries are skipped.
     */
    private void initTodayCheckins(JSONArray todayCheckin) throws JSONException {
        if (todayCheckin != null && todayCheckin.length() > 0) {
            int len = todayCheckin.length();
            for (int i = 0; i < len; i++) {
                JSONObject checkin = todayCheckin.getJSONObject(i);
                addCheckin(checkin);
            }
        }
    }

    /**
     * Reads className, signStatus and signTime before creating any cells, so a missing key throws
     * JSONException and leaves the container untouched for that entry.
     */
    private void addCheckin(JSONObject checkin) throws JSONException {
        LinearLayout itemLayout = new LinearLayout(getActivity());
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        String classSubject = checkin.getString("className");
        String status = checkin.getString("signStatus");
        String checkinTime = checkin.getString("signTime");
        int tvPadding = DensityUtil.dp2px(getActivity(), 10);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width 0 with weight 1 lets the name and time cells split the leftover width equally
        // after the status cell takes its natural width.
        llp.width = 0;
        llp.weight = 1;
        TextView nameTv = new TextView(getActivity());
        nameTv.setPadding(tvPadding, tvPadding, tvPadding, tvPadding);
        nameTv.setGravity(Gravity.CENTER);
        nameTv.setTextColor(0xFF808080);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameTv.setText(classSubject);
        itemLayout.addView(nameTv, llp);
        TextView statusTv = new TextView(getActivity());
        statusTv.setPadding(tvPadding, tvPadding, tvPadding, tvPadding);
        statusTv.setGravity(Gravity.CENTER);
        statusTv.setTextColor(0xFF808080);
        statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusTv.setText(status);
        LinearLayout.LayoutParams statusLlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Status keeps WRAP_CONTENT and no weight, so it is sized to its text between the two
        // stretching columns.
        itemLayout.addView(statusTv, statusLlp);
        TextView timeTv = new TextView(getActivity());
        timeTv.setPadding(tvPadding, tvPadding, tvPadding, tvPadding);
        timeTv.setGravity(Gravity.CENTER);
        timeTv.setTextColor(0xFF808080);
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        timeTv.setText(checkinTime);
        // The same weighted params object is reused for the time cell, giving it the same equal
        // share as the name cell.
        itemLayout.addView(timeTv, llp);

        LinearLayout.LayoutParams rowLlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams dllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dp2px(getActivity(), (float) 0.5));
        // The row is added first and its divider after it, so every entry, including the last,
        // ends with a divider line.
        mTodayCheckinLayout.addView(itemLayout, rowLlp);
        View dividerView = new View(getActivity());
        dividerView.setBackgroundColor(getResources().getColor(R.color.horizontal_divider));
        mTodayCheckinLayout.addView(dividerView, dllp);
    }

    /**
     * Nothing is reloaded here; data is fetched once each time the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Same null, empty and malformed-element handling as initTodayCheckins, but rows go to the
     * statistics container.
     */
    private void initStatistics(JSONArray statistics) throws JSONException {
        if (statistics != null && statistics.length() > 0) {
            int len = statistics.length();
            for (int i = 0; i < len; i++) {
                JSONObject statistic = statistics.getJSONObject(i);
                addStatistics(statistic);
            }
        }
    }

    /**
     * Builds a clickable two-column row of class name and attended over total count. getString and
     * getInt throw if a key is missing or, for the counts, not numeric, aborting this row before
     * anything is added.
     */
    private void addStatistics(JSONObject statistics) throws JSONException {
        LinearLayout itemLayout = new LinearLayout(getActivity());
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setBackgroundResource(R.drawable.item_white_bg);
        final String classId = statistics.getString("classId");
        String classSubject = statistics.getString("className");
        int noNum = statistics.getInt("noNum");
        int yesNum = statistics.getInt("yesNum");
        int tvPadding = DensityUtil.dp2px(getActivity(), 10);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.width = 0;
        llp.weight = 1;
        TextView nameTv = new TextView(getActivity());
        nameTv.setPadding(tvPadding, tvPadding, tvPadding, tvPadding);
        nameTv.setGravity(Gravity.CENTER);
        nameTv.setTextColor(0xFF808080);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameTv.setText(classSubject);
        itemLayout.addView(nameTv, llp);
        TextView countTv = new TextView(getActivity());
        countTv.setPadding(tvPadding, tvPadding, tvPadding, tvPadding);
        countTv.setGravity(Gravity.CENTER);
        countTv.setTextColor(0xFF808080);
        countTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Shows attended over all recorded sessions; with yesNum 3 and noNum 2 the cell reads
        // "3/5".
        countTv.setText(yesNum + "/" + (yesNum + noNum));
        itemLayout.addView(countTv, llp);

        LinearLayout.LayoutParams rowLlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams dllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dp2px(getActivity(), (float) 0.5));
        mStatisticsLayout.addView(itemLayout, rowLlp);
        View dividerView = new View(getActivity());
        dividerView.setBackgroundColor(getResources().getColor(R.color.horizontal_divider));
        mStatisticsLayout.addView(dividerView, dllp);
        // The class id is stored on the row view, and the click handler reads it back from the
        // clicked view rather than from the captured local.
        itemLayout.setTag(classId);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String classId = (String) v.getTag();
                Intent intent = new Intent(getActivity(), StudentCheckinDetailActivity.class);
                // The detail screen receives the id under the extra key "class_id".
                intent.putExtra("class_id", classId);
                startActivity(intent);
            }
        });
    }

    /**
     * Loads today's check-ins, then starts the statistics load from both success and failure. The
     * statistics therefore always load while the screen is open, and the two requests never hold
     * the progress dialog field at the same time.
     */
    private void loadStudentCheckin() {
        // The request URL is the runtime base URL from Config plus a fixed path, so the base must
        // be set before this runs.
        String url = Config.getBaseUrl() + Config.XURL.FETCH_STUDENT_CHECKIN;
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        HttpUtils http = new HttpUtils();
        // A zero cache expiry makes each GET go to the network instead of reusing a cached
        // response.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // The dialog created here is stored in the shared field so dismissDialog
                        // can close it from either outcome callback.
                        mProgressDialog = Utils.createAndShowLoadingDialog(getActivity(), true);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }


                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Dismissing comes before the activity check, so the dialog is closed even
                        // when the screen is already gone.
                        dismissDialog();
                        // A screen left before the answer has no activity to build on.
                        if (getActivity() == null) {
                            return;
                        }
                        // The statistics request starts before today's response is parsed, so a
                        // malformed first response still lets the second section load.
                        loadStudentCheckinStatistics();
                        final String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                        JSONArray jsonArray;
                        try {
                            // The body must be a top-level JSON array; anything else throws, is
                            // printed, and leaves today's section empty.
                            jsonArray = new JSONArray(result);
                            initTodayCheckins(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dismissDialog();
                        if (getActivity() == null) {
                            return;
                        }
                        // Failure chains to the statistics load the same way success does, after
                        // the same activity check.
                        loadStudentCheckinStatistics();
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    private void loadStudentCheckinStatistics() {
        String url = Config.getBaseUrl() + Config.XURL.FETCH_STUDENT_CHECKIN_STATISTICS;
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // This assignment runs only after the first request has already called
                        // dismissDialog, because the chained load is started from inside its
                        // outcome callbacks.
                        mProgressDialog = Utils.createAndShowLoadingDialog(getActivity(), true);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }


                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        dismissDialog();
                        // Without an attached activity, building rows would fail, since
                        // getActivity supplies the context for every new view.
                        if (getActivity() == null) {
                            return;
                        }
                        final String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(result);
                            // A non-array body throws here and leaves the statistics section
                            // empty; rows added before a bad element remain.
                            initStatistics(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure the statistics section is simply left empty after the dialog
                        // is closed and the message logged.
                        dismissDialog();
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    /**
     * Checks for null and for a showing dialog, so calling it before any request or twice for the
     * same dialog does nothing.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
