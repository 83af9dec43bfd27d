/*
 * Shows the check-in menu for one class, taking the class id and name from the launching intent
 * and using the name as the title. Each button forwards the class id. Today's and past check-ins
 * open the same list screen, told apart only by the is_today flag, and adding a check-in opens its
 * own screen.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TeacherCheckinActivity extends Activity {

    public static final String TAG = TeacherCheckinActivity.class.getSimpleName();
    /**
     * Both come from intent extras and are null if the launcher left them out; the id is forwarded
     * unchanged by every button.
     */
    private String mClassId;
    private String mClassName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_checkin);
        Intent intent = getIntent();
        mClassId = intent.getStringExtra("class_id");
        mClassName = intent.getStringExtra("class_name");
        initTitle();
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(mClassName);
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
                startActivity(new Intent(TeacherCheckinActivity.this, SettingActivity.class));
            }
        });
    }

    public void todayCheckin(View view) {
        Intent intent = new Intent(this,TeacherCheckinHistoryListActivity.class);
        intent.putExtra("class_id", mClassId);
        // Only this button sets is_today; historyCheckin leaves the extra out, so the list screen
        // finds it unset.
        intent.putExtra("is_today", true);
        startActivity(intent);
    }

    public void historyCheckin(View view) {
        Intent intent = new Intent(this,TeacherCheckinHistoryListActivity.class);
        intent.putExtra("class_id", mClassId);
        startActivity(intent);
    }

    public void gotoAddCheckin(View view) {
        Intent intent = new Intent(this, TeacherAddCheckinListActivity.class);
        intent.putExtra("class_id", mClassId);
        startActivity(intent);
    }
}
