/*
 * Acts as the menu for class notifications. The title bar gets a back icon that finishes the
 * screen and a settings icon that opens SettingActivity. Three click handlers open the
 * notification history, open the release screen, or show a fixed toast for received notifications
 * through a ToastHelper created once in onCreate.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.utils.ToastHelper;

public class TeacherNotificationActivity extends Activity {
    public static final String TAG = TeacherNotificationActivity.class.getSimpleName();

    private ToastHelper mToastHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_notification);

        initTitle();
        // Created once here so every tap on receivedNotification reuses the same helper.
        mToastHelper = new ToastHelper(this);
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.class_notification);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherNotificationActivity.this.finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherNotificationActivity.this.startActivity(new Intent(TeacherNotificationActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Shows only a fixed message; no screen is opened and no data is loaded.
     */
    public void receivedNotification(View view) {
        mToastHelper.showToast("敬请期待，谢谢！");
    }

    /**
     * No class_id extra is added, so the history screen falls back to its empty-string class id.
     */
    public void historyNotification(View view) {
        Intent intent = new Intent(this, TeacherNotificationHistoryActivity.class);
        startActivity(intent);
    }

    public void gotoReleaseNotification(View view) {
        Intent intent = new Intent(this, ReleaseNotificationActivity.class);
        startActivity(intent);
    }
}
