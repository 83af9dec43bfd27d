/*
 * Shows the chosen organization and, for a student login, the student's grade. It also offers
 * actions to pick another organization or to open login as dean or teacher. resetUI fills both
 * values; it runs in onCreate and again when the organization picker returns RESULT_OK, so the
 * screen reflects the new choice.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;

public class SettingActivity extends Activity
{
    public static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult to recognise the organization picker's reply; it only has to be
     * unique within this activity.
     */
    private static final int REQUEST_SELECT_ORG = 100;
    
    private TextView mOrganizationTv;
    private TextView mGradeTv;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // 标题栏
        initTitle();

        resetUI();
    }

    private void initTitle()
    {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.my_setting);

        ImageView backIv = (ImageView)findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView)findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.INVISIBLE);

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void resetUI()
    {
        mOrganizationTv = (TextView)findViewById(R.id.tv_organization);
        mGradeTv = (TextView)findViewById(R.id.tv_grade);
        LinearLayout gradeLayout = (LinearLayout)findViewById(R.id.layout_grade);

        Organization org = Organization.get(this);
        // Shows empty text when no organization is stored.
        mOrganizationTv.setText(org == null ? "" : org.name);

        int loginType = XUser.loginType();
        // 0：学生登录时显示年级
        if (loginType == Config.LOGIN_TYPE_STUDENT)
        {
            gradeLayout.setVisibility(View.VISIBLE);
            // The grade comes from the current user and is only read for a student login.
            XUser user = XUser.getCurrentUser();
            mGradeTv.setText(user.gradeName);
        }
        else
        {
            gradeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Started for a result so that onActivityResult can refresh the organization shown;
     * "first_selected" is passed as false.
     */
    public void selectOrg(View view)
    {
        Intent intent = new Intent(this, SelectOrgActivity.class);
        intent.putExtra("first_selected", false);
        startActivityForResult(intent, REQUEST_SELECT_ORG);
    }

    /**
     * Opens login without waiting for a result, so this screen is not refreshed afterwards.
     */
    public void loginByDean(View view)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("login_type", Config.LOGIN_TYPE_DEAN);
        startActivity(intent);
    }

    public void loginByTeacher(View view)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("login_type", Config.LOGIN_TYPE_TEACHER);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or unrelated result leaves the displayed values unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_ORG)
        {
            resetUI();
        }
    }
}
