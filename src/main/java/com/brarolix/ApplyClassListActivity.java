/*
 * Hosts the training application screen: its content comes from the layout, and the activity only
 * sets the title from the train_apply string and wires the title bar, where back finishes the
 * activity and the settings icon, made visible here, opens SettingActivity.
 */
package com.brarolix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ApplyClassListActivity extends FragmentActivity {

    public static final String TAG = ApplyClassListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_class_list);

        initTitle();
    }

    /**
     * Same title-bar wiring as the detail screen, but the title is a fixed string resource rather
     * than a name from the intent.
     */
    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.train_apply);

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
                startActivity(new Intent(ApplyClassListActivity.this, SettingActivity.class));
            }
        });
    }
}
