/*
 * Shows a sub-conversation screen whose content comes entirely from the activity_sub_conversation
 * layout; the code only sets a fixed title, closes the screen from the back button and opens
 * SettingActivity from the settings icon, which it makes visible.
 */
package com.brarolix.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.SettingActivity;

public class SubConversationActivity extends FragmentActivity {
    private static final String TAG = SubConversationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_conversation);

        initTitle();
    }

    /**
     * init view below
     */
    private void initTitle(){
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText("我的信息");

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        // Back only finishes this activity; settings starts SettingActivity on top without
        // finishing, so leaving settings returns here.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SubConversationActivity.this, SettingActivity.class));
            }
        });
    }
}
