/*
 * Shows the check-in screen by placing a new StudentCheckinFragment into the R.id.content
 * container of activity_checkin, after setting up a title bar whose back button finishes the
 * activity and whose settings icon opens SettingActivity.
 */
package com.brarolix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.fragment.StudentCheckinFragment;

public class CheckinActivity extends FragmentActivity {

    public static final String TAG = CheckinActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);

        initTitle();
        resetFragment();
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.my_check_in);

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
                startActivity(new Intent(CheckinActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Uses replace, so whatever already sits in R.id.content is swapped out. Because onCreate
     * calls this on every creation, a recreated activity gets a fresh fragment in place of the one
     * the FragmentManager restored, not two stacked copies. commit() only schedules the change, so
     * the fragment is attached after onCreate returns.
     */
    private void resetFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        StudentCheckinFragment fragment = new StudentCheckinFragment();
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }
}
