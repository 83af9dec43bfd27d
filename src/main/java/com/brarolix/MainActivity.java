package com.brarolix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.entity.XVersion;
import com.brarolix.fragment.ActivityListFragment;
import com.brarolix.fragment.ApplyClassListFragment;
import com.brarolix.fragment.HomeFragment;
import com.brarolix.fragment.MineFragment;
import com.brarolix.utils.Config;
import com.brarolix.utils.IMHelper;
import com.brarolix.utils.LogUtils;

/**
 * 主界面：首页、活动、培训报名、个人中心四个标签页。
 * Without a stored organisation it sends the user to pick one first (SelectOrgActivity with
 * first_selected); otherwise it checks for a new version once per start.
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    private static final int REQUEST_LOGIN = 200;
    /**
     * Radio button ids in tab order; the pager's page i is the fragment of TAB_IDS[i].
     */
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_event, R.id.tab_train_apply, R.id.tab_person_center};

    private ViewPager mViewPager;
    private RadioGroup mTabGroup;
    /** The organisation (siteId) the title and tabs were built for. */
    private String mSiteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Organization.get(this) == null) {
            // 首次使用：先选择所属机构，选好后 SelectOrgActivity 再打开主界面
            Intent intent = new Intent(this, SelectOrgActivity.class);
            intent.putExtra("first_selected", true);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        initTitle();
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mTabGroup = (RadioGroup) findViewById(R.id.main_tab_group);
        mViewPager.addOnPageChangeListener(this);
        mTabGroup.setOnCheckedChangeListener(this);
        initTabs(getIntent().getBooleanExtra(LoginActivity.RE_LOGIN, false));
        // The chat (MessageActivity, ConversationListActivity) connects with the stored IM token.
        if (XUser.hasLogin()) {
            IMHelper.fetchToken(this);
        }

        new XVersion(this).check(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (mViewPager == null) {
            return;
        }
        // Back from a log-in (CLEAR_TOP): the login type may have changed, so the tabs are built
        // again; a re-login after exit starts over on the home tab.
        initTitle();
        initTabs(intent.getBooleanExtra(LoginActivity.RE_LOGIN, false));
        if (XUser.hasLogin()) {
            IMHelper.fetchToken(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a change of organisation (Settings → 所属机构): title and tabs follow the stored one.
        if (mViewPager != null && !Organization.getSiteId(this).equals(mSiteId)) {
            initTitle();
            initTabs(false);
        }
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.tv_title)).setText(Config.getTitle(this));
        findViewById(R.id.iv_back).setVisibility(View.INVISIBLE);
        View settingIv = findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Puts fresh tab fragments in the pager, built for the current login type.
     */
    private void initTabs(boolean toHome) {
        int current = toHome ? 0 : mViewPager.getCurrentItem();
        mSiteId = Organization.getSiteId(this);
        FragmentManager fm = getSupportFragmentManager();
        if (mViewPager.getAdapter() != null) {
            mViewPager.setAdapter(null);
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : fm.getFragments()) {
                if (f != null) {
                    ft.remove(f);
                }
            }
            ft.commitNowAllowingStateLoss();
        }
        mViewPager.setAdapter(new TabAdapter(fm));
        mViewPager.setOffscreenPageLimit(TAB_IDS.length - 1);
        mViewPager.setCurrentItem(current, false);
        mTabGroup.check(TAB_IDS[current]);
    }

    /**
     * Exit: the user is already cleared; log-in again as a student, marked as a re-login.
     */
    public void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("login_type", Config.LOGIN_TYPE_STUDENT);
        intent.putExtra(LoginActivity.RE_LOGIN, true);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super passes the fragments' own requests (e.g. MineFragment's profile edit) on to them
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == REQUEST_LOGIN && mViewPager != null) {
            // Log-in cancelled after exit: the tabs show the logged-out state.
            initTabs(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == checkedId && mViewPager.getCurrentItem() != i) {
                mViewPager.setCurrentItem(i, false);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        mTabGroup.check(TAB_IDS[position]);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private static class TabAdapter extends FragmentPagerAdapter {

        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new ActivityListFragment();
                case 2:
                    return new ApplyClassListFragment();
                default:
                    return new MineFragment();
            }
        }

        @Override
        public int getCount() {
            return TAB_IDS.length;
        }
    }
}
