/*
 * Shows a pull-to-refresh list screen under a title bar, where the back button closes the activity
 * and the settings button opens SettingActivity. onCreate inflates the layout before calling
 * initTitle and then initListView, because both look up views in that layout. The list can be
 * pulled from either end, and each pull writes the current date and time into the loading header
 * as its last-updated label.
 */
package com.brarolix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brarolix.adapter.NotificationAdapter;
import com.brarolix.entity.Notification;
import com.brarolix.utils.LogUtils;

import java.util.List;

public class CheckinClassListActivity extends FragmentActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    public static final String TAG = CheckinClassListActivity.class.getSimpleName();

    private PullToRefreshListView mPullRefreshListView;

    private NotificationAdapter mAdapter;

    private List<Notification> mNotificationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_class_list);
        initTitle();
        initListView();
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.checkin_class_list);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        // The settings icon is made visible here; its visibility before this point comes from the
        // layout.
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
                startActivity(new Intent(CheckinClassListActivity.this, SettingActivity.class));
            }
        });
    }

    private void initListView() {
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // The library shows this empty view in place of the list whenever the adapter has no rows.
        mPullRefreshListView.setEmptyView(emptyView);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH enables pull-down at the top and pull-up at the bottom, so either refresh callback
        // below can fire.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // getRefreshableView returns the inner ListView, so the adapter and item clicks are set on
        // it rather than on the pull-to-refresh wrapper.
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
        // The flags combine time, date and abbreviated names, formatted for the device locale, and
        // the label is written into the header that was pulled.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Update the LastUpdatedLabel
        listViewPullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
        // Same label update as the pull-down case; the pull-up does nothing else.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Update the LastUpdatedLabel
        listViewPullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    }

}
