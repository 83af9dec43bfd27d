/*
 * Shows the training-management list screen: the content comes from its layout, while this code
 * sets the title, makes back finish the screen, and shows a settings icon that opens
 * SettingActivity.
 */
package com.brarolix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 管理班级列表页面
 */
public class ManagementClassListActivity extends FragmentActivity {

	public static final String TAG = ManagementClassListActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_management_class_list);
		initTitle();
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(R.string.train_manager);

		ImageView backIv = (ImageView) findViewById(R.id.iv_back);
		ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
		// The settings icon is hidden by default in the shared title layout and shown here.
		settingIv.setVisibility(View.VISIBLE);

		backIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back simply finishes, returning to whichever screen launched this one.
				finish();
			}
		});

		settingIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManagementClassListActivity.this,
						SettingActivity.class);
				startActivity(intent);
			}
		});

	}
}
