/*
 * Hosts the chat screen. It shows the title carried in the launching Intent's data Uri, adds a
 * back button that finishes the activity, and adds a setting button that opens SettingActivity.
 */
package com.brarolix.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.SettingActivity;

/**
 * The chat screen that RongIM.startPrivateChat/startGroupChat open through the address
 * rong://com.brarolix/conversation/{private|group}?targetId=..&amp;title=..; the IM kit's
 * ConversationFragment (id conversation) shows and sends the messages.
 */
public class ConversationActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        Uri data = getIntent().getData();
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        // With no data Uri the title is set to null, which leaves the TextView empty. Otherwise
        // the title is the "title" query parameter, which is also null when that parameter is
        // absent.
        titleTv.setText(data == null ? null : data.getQueryParameter("title"));
        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new SettingActivity on top of this screen, so back returns
                // here.
                startActivity(new Intent(ConversationActivity.this, SettingActivity.class));
            }
        });
    }
}
