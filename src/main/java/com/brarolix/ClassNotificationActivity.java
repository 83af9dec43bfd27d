/*
 * Shows a class's notification menu and passes on the class it was opened for. onCreate stores the
 * "class_id" and "class_name" extras, so that gotoClassNotification can open
 * TeacherNotificationHistoryActivity and gotoReleaseNotification can open
 * ReleaseNotificationActivity with the same two extras. In the title bar, back finishes the
 * activity and settings opens SettingActivity.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ClassNotificationActivity extends Activity {

    public static final String TAG = ClassNotificationActivity.class.getSimpleName();

    /**
     * getStringExtra returns null when the extra is absent, and the value is then forwarded as
     * null to both target screens.
     */
    private String mClassId;

    private String mClassName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_notification);
        Intent intent = getIntent();
        mClassId = intent.getStringExtra("class_id");
        mClassName = intent.getStringExtra("class_name");
        initTitle();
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
                finish();
            }
        });

        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ClassNotificationActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Takes a View to fit the click-handler signature, and forwards the stored id and name under
     * the same keys it read them from.
     */
    public void gotoClassNotification(View view) {
        Intent intent = new Intent(this, TeacherNotificationHistoryActivity.class);
        intent.putExtra("class_id", mClassId);
        intent.putExtra("class_name", mClassName);
        startActivity(intent);
    }

    /**
     * Forwards the same two extras under the same keys, so the release screen receives the class
     * this menu was opened for.
     */
    public void gotoReleaseNotification(View view) {
        Intent intent = new Intent(this, ReleaseNotificationActivity.class);
        intent.putExtra("class_id", mClassId);
        intent.putExtra("class_name", mClassName);
        startActivity(intent);
    }
}
