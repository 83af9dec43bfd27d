/*
 * Covers the main screen and the screens reached from it under Robolectric: the home grid and its
 * badges per role, banner taps, contact us, the me tab with exit and a new log-in, a change of
 * organisation, profile editing, password change, the activities tab and the start-up version
 * check. Each test begins from a reset backend with an organisation picked, then drives views and
 * follows started intents with StartTest's next() and start(). The static helpers main(), grid(),
 * labels(), badge() and mine() build on one another and wait on asynchronous loads with
 * TestSupport.await before reading views; grid() and badge() are also used by other tests through
 * static access.
 */
package com.brarolix;

import static com.brarolix.StartTest.next;
import static com.brarolix.StartTest.start;
import static com.brarolix.StartTest.text;
import static com.brarolix.StartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.entity.Dean;
import com.brarolix.entity.XUser;
import com.brarolix.fragment.MineFragment;
import com.brarolix.view.BadgeView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** The main screen's tabs (home, activities, me), profile, password, contact us, version check (jobs 6-12). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Application context, used to build intents for screens started directly.
     */
    private Context app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Every test starts with an organisation picked and nobody logged in unless it logs in
        // itself.
        TestSupport.pickOrg(app);
    }

    static MainActivity main() {
        // Builds MainActivity through StartTest.start with an explicit intent for that class.
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The home tab's feature grid, once its icons are built. */
    static GridView grid(MainActivity main) {
        // Waits for both the grid view and a non-empty adapter before the grid is returned.
        TestSupport.await(() -> main.findViewById(R.id.grid_view) != null
                && ((GridView) main.findViewById(R.id.grid_view)).getAdapter().getCount() > 0);
        return (GridView) main.findViewById(R.id.grid_view);
    }

    /** The grid's labels, in order. */
    static List<String> labels(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            out.add(((TextView) cell.findViewById(R.id.tv_text)).getText().toString());
        }
        return out;
    }

    /** The red count over icon i, "" when hidden. */
    static String badge(GridView grid, int i) {
        View cell = grid.getAdapter().getView(i, null, grid);
        // The badge is the second child of the FrameLayout around the icon, so this lookup depends
        // on that layout order.
        FrameLayout wrap = (FrameLayout) cell.findViewById(R.id.image_view).getParent();
        BadgeView b = (BadgeView) wrap.getChildAt(1);
        // A hidden badge reads as "" whatever text it still holds.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    static MineFragment mine(MainActivity main) {
        // Tapping the person tab must move the pager to item 3; the fragment's views are awaited
        // before the fragment is looked up.
        main.findViewById(R.id.tab_person_center).performClick();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        TestSupport.await(() -> main.findViewById(R.id.tv_user_name) != null);
        // Returns the first MineFragment the fragment manager holds.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return (MineFragment) f;
            }
        }
        throw new AssertionError("no me tab");
    }

    /**
     * Labels are compared against string resources so the assertions follow the resource text.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Role picks the grid: student 9 (apply first), teacher 8 (no apply), dean 7 (no schedule); badges by role. */
    @Test
    public void homeGridAndBadgesFollowTheRole() {
        TestSupport.loginStudent();
        GridView g = grid(main());
        assertEquals(9, g.getAdapter().getCount());
        assertEquals(s(R.string.train_apply), labels(g).get(0));
        assertEquals(s(R.string.contact_us), labels(g).get(8));
        TestSupport.await(() -> "2".equals(badge(g, 2))); // notice: two unread
        // Once the notice badge shows, the work badge is read straight away.
        assertEquals("1", badge(g, 4)); // work
        assertEquals("", badge(g, 6)); // comment: read

        // XUser.clear drops the student before the teacher logs in, so the next main() sees only
        // the teacher.
        XUser.clear();
        TestSupport.loginTeacher();
        GridView t = grid(main());
        assertEquals(8, t.getAdapter().getCount());
        assertEquals(s(R.string.train_manager), labels(t).get(0));
        assertTrue(labels(t).contains(s(R.string.my_schedule)));
        TestSupport.await(() -> "1".equals(badge(t, 4))); // sign, from remindListForTeacher
        // In the teacher grid the work badge sits at position 3, one earlier than for the student.
        assertEquals("1", badge(t, 3)); // work

        XUser.clear();
        TestSupport.loginDean();
        GridView d = grid(main());
        assertEquals(7, d.getAdapter().getCount());
        assertFalse(labels(d).contains(s(R.string.my_schedule)));
    }

    /** Banners from bannerList.do; taps open the web page, the notice, the class. */
    @Test
    public void bannersOpenWebNoticeOrClass() {
        MainActivity main = main();
        ViewGroup top = (ViewGroup) main.findViewById(R.id.layout_top);
        // The banner pager is the first child of the top layout.
        ViewPager pager = (ViewPager) top.getChildAt(0);
        TestSupport.await(() -> pager.getAdapter().getCount() == 3);
        // page() searches only the pager's current children, so each banner's view is awaited
        // before clicking it; setCurrentItem moves the pager so the next banner's view is created.
        TestSupport.await(() -> page(pager, "clazz://c1") != null);
        page(pager, "clazz://c1").performClick();
        Intent i = next(main, ApplyClassDetailActivity.class);
        assertEquals("c1", i.getStringExtra("class_id"));
        pager.setCurrentItem(1, false);
        TestSupport.await(() -> page(pager, "http://www.example.com/openday.html") != null);
        View page2 = page(pager, "http://www.example.com/openday.html");
        page2.performClick();
        // An http banner opens WebViewActivity with the address in the url extra; starting it
        // checks the title and the URL the web view loaded.
        i = next(main, WebViewActivity.class);
        assertEquals("http://www.example.com/openday.html", i.getStringExtra("url"));
        WebViewActivity web = start(WebViewActivity.class, i);
        assertEquals("校园开放日", text(web, R.id.tv_title));
        assertEquals("http://www.example.com/openday.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        pager.setCurrentItem(2, false);
        TestSupport.await(() -> page(pager, "notice://n1") != null);
        page(pager, "notice://n1").performClick();
        assertEquals("n1", next(main, NotificationDetailActivity.class).getStringExtra("notification_id"));
    }

    /** The banner page on screen whose goUrl is given, or null. */
    private static View page(ViewPager pager, String goUrl) {
        for (int k = 0; k < pager.getChildCount(); k++) {
            // Each page view carries its Banner as tag; the comparison uses the banner's goUrl.
            if (goUrl.equals(((com.brarolix.entity.Banner) pager.getChildAt(k).getTag()).goUrl)) {
                return pager.getChildAt(k);
            }
        }
        return null;
    }

    /** Contact us opens without a log-in and lists the site's campuses from areaList.do. */
    @Test
    public void contactUsListsTheCampuses() {
        MainActivity main = main();
        GridView g = grid(main);
        assertEquals(9, g.getAdapter().getCount()); // logged out: the student grid
        // Position 8 is contact us in the student grid, as homeGridAndBadgesFollowTheRole checks
        // by label.
        g.performItemClick(null, 8, 8);
        ContactActivity c = start(ContactActivity.class, next(main, ContactActivity.class));
        ListView list = (ListView) c.findViewById(R.id.list_view);
        // The adapter must hold two campuses; row 1 is checked for its area and address.
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("玄武校区", ((TextView) row.findViewById(R.id.tv_area)).getText().toString());
        assertEquals("玄武区示例街8号 025-00000012", ((TextView) row.findViewById(R.id.tv_address)).getText().toString());
    }

    /** Me tab: name, grade, student rows; exit clears the user and re-logs in through gotoLogin(). */
    @Test
    public void meTabShowsTheUserAndExitGoesToLogIn() {
        TestSupport.loginStudent();
        // The controller is kept so the same activity can later get a new intent, as when
        // LoginActivity returns to it.
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        mine(main);
        assertEquals(TestSupport.STUDENT_NAME, text(main, R.id.tv_user_name));
        assertEquals("三年级", text(main, R.id.tv_courses));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_student_info).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_teacher_info).getVisibility());
        main.findViewById(R.id.tv_my_classes).performClick();
        next(main, MyClassListActivity.class);

        // Exit must log out at once and start LoginActivity with RE_LOGIN set.
        main.findViewById(R.id.btn_exit).performClick();
        assertFalse(XUser.hasLogin());
        Intent login = next(main, LoginActivity.class);
        assertTrue(login.getBooleanExtra(LoginActivity.RE_LOGIN, false));

        // The teacher logs in instead: back on the home tab, the me tab now shows the teacher.
        LoginActivity l = start(LoginActivity.class, login.putExtra("login_type", 2));
        type(l, R.id.et_name, TestSupport.TEACHER);
        type(l, R.id.et_password, TestSupport.PASSWORD);
        // Logging in finishes LoginActivity, which then starts MainActivity carrying RE_LOGIN.
        l.login(null);
        TestSupport.await(l::isFinishing);
        Intent back = next(l, MainActivity.class);
        assertTrue(back.getBooleanExtra(LoginActivity.RE_LOGIN, false));
        // newIntent hands the returning intent to the existing MainActivity, which must go back to
        // item 0 and show the new user on the me tab.
        c.newIntent(back);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        mine(main);
        assertEquals("张明", text(main, R.id.tv_user_name));
        assertEquals("上课老师", text(main, R.id.tv_courses));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_teacher_info).getVisibility());
    }

    /** Back from Settings → 所属机构 with another organisation: the title and the activities tab follow it. */
    @Test
    public void mainScreenFollowsAChangeOfOrganisation() {
        TestSupport.loginStudent();
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        main.findViewById(R.id.iv_setting).performClick();
        SettingActivity settings = start(SettingActivity.class, next(main, SettingActivity.class));
        // Main is paused and stopped while Settings is in front and restarted once Settings
        // finishes, so it must pick up the new organisation on its way back, not on creation.
        c.pause().stop();
        settings.selectOrg(null);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // StartTest.pickOrgOfNanjing completes the organisation picker for the named school; its
        // result code is handed to Settings.
        SelectOrgActivity picker = StartTest.pickOrgOfNanjing(pick.intent, "晨曦艺术学校");
        shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
        settings.finish();
        c.restart().start().resume();

        assertEquals("晨曦艺术学校", text(main, R.id.tv_title));
        main.findViewById(R.id.tab_event).performClick();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        int head = list.getHeaderViewsCount();
        // The adapter count includes header and footer views, so one activity means 1 + head +
        // footers.
        TestSupport.await(() -> list.getAdapter().getCount() == 1 + head + list.getFooterViewsCount());
        assertEquals("舞蹈考级说明会", ((com.brarolix.entity.ItemActivityList) list.getAdapter().getItem(head)).activityName);
    }

    /** Student profile: loaded from studentView.do, saved through editprofile.do, shown back on the me tab. */
    @Test
    public void studentEditsTheProfile() {
        TestSupport.loginStudent();
        MainActivity main = main();
        MineFragment me = mine(main);
        main.findViewById(R.id.tv_user_info).performClick();
        // The profile editor is started for a result so the me tab can refresh when it returns.
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        // The form first shows the stored user, then studentView.do's answer: wait for the answer (a birthday
        // changed on the server) before typing, or it overwrites what was typed.
        TestSupport.backend().store().find("students", "st1").addProperty("birthdayStr", "2010-01-02");
        EditProfileActivity p = start(EditProfileActivity.class, edit.intent);
        TestSupport.await(() -> "2010-01-02".equals(text(p, R.id.tv_date)));
        assertEquals(TestSupport.STUDENT_PHONE, text(p, R.id.et_parent_phone_number));
        assertFalse(p.findViewById(R.id.et_identity).isEnabled()); // an ID number, once given, stays

        type(p, R.id.et_user_name, "李明");
        type(p, R.id.et_parent_phone_number, "123");
        // modify(null) submits the form; a three-digit phone fails the format check and the screen
        // stays open.
        p.modify(null);
        TestSupport.await(() -> "手机号码格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        type(p, R.id.et_parent_phone_number, "13900000011");
        p.modify(null);
        TestSupport.await(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The corrected phone must reach the server record st1 as cellPhone.
        assertEquals("13900000011", Store.s(TestSupport.backend().store().find("students", "st1"), "cellPhone"));
        // Handing RESULT_OK back to main makes the me tab show the new name.
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals("李明", text(main, R.id.tv_user_name));
    }

    /** A student with no ID number or birthday on record (null from the server): both show empty, the ID stays open. */
    @Test
    public void aProfileWithoutIdNumberShowsItEmpty() {
        com.google.gson.JsonObject st = TestSupport.backend().store().find("students", "st1");
        // JsonNull for cardNo and birthdayStr makes the server answer null for both.
        st.add("cardNo", com.google.gson.JsonNull.INSTANCE);
        st.add("birthdayStr", com.google.gson.JsonNull.INSTANCE);
        TestSupport.loginStudent();
        // The name changes only after the log-in, so seeing it in the form proves the form shows
        // the server's answer rather than the stored user.
        st.addProperty("name", "李小明同学");
        EditProfileActivity p = start(EditProfileActivity.class, new Intent(app, EditProfileActivity.class));
        TestSupport.await(() -> "李小明同学".equals(text(p, R.id.et_user_name)));
        assertEquals("", text(p, R.id.et_identity));
        assertTrue(p.findViewById(R.id.et_identity).isEnabled());
        // A null birthday must not appear as the text null.
        assertFalse("null".equals(text(p, R.id.tv_date)));
    }

    /** Teacher: change password; the old one must match. */
    @Test
    public void teacherChangesThePassword() {
        TestSupport.loginTeacher();
        MainActivity main = main();
        mine(main);
        main.findViewById(R.id.tv_modify_password_t).performClick();
        ModifyPasswordActivity m = start(ModifyPasswordActivity.class, next(main, ModifyPasswordActivity.class));
        type(m, R.id.et_old_password, "000000");
        type(m, R.id.et_new_password, "654321");
        type(m, R.id.et_re_password, "654322");
        // A confirmation that does not match is refused on the spot, so the screen is still open
        // right after.
        m.modify(null);
        assertFalse(m.isFinishing());
        type(m, R.id.et_re_password, "654321");
        m.modify(null);
        // With matching new passwords but a wrong old one, the server's refusal shows as a toast.
        TestSupport.await(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(m, R.id.et_old_password, TestSupport.PASSWORD);
        m.modify(null);
        TestSupport.await(m::isFinishing);
        // Only the third attempt stores the new password on the teacher's record.
        assertEquals("654321", Store.s(TestSupport.backend().store().find("teachers", TestSupport.TEACHER_ID), "password"));
    }

    /** Activities tab: portal activities by page; a tap asks for a log-in, or opens the auto-login address. */
    @Test
    public void activitiesTabPagesAndOpens() {
        // Three per page: the first load shows three activities, a pull-up adds the fourth.
        TestSupport.backend().pageSize(3);
        MainActivity main = main();
        main.findViewById(R.id.tab_event).performClick();
        PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list);
        ListView list = ptr.getRefreshableView();
        TestSupport.await(() -> list.getAdapter().getCount() == 3 + list.getHeaderViewsCount() + list.getFooterViewsCount());
        int head = list.getHeaderViewsCount();
        // The pull-up goes to the ActivityListFragment found in the fragment manager, as a pull
        // gesture would.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.brarolix.fragment.ActivityListFragment) {
                ((com.brarolix.fragment.ActivityListFragment) f).onPullUpToRefresh(ptr);
            }
        }
        TestSupport.await(() -> list.getAdapter().getCount() == 4 + head + list.getFooterViewsCount());

        list.performItemClick(null, head, head);
        // Logged out, a tap starts LoginActivity with login_type 0 instead of the activity.
        assertEquals(0, next(main, LoginActivity.class).getIntExtra("login_type", -1));

        TestSupport.loginStudent();
        // Logged in, the same tap opens the portal's log-in address in WebViewActivity, with
        // credentials and target page in postData.
        list.performItemClick(null, head, head);
        Intent web = next(main, WebViewActivity.class);
        // The log-in goes in a POST body, not in the address.
        assertEquals("http://127.0.0.1:" + TestSupport.backend().port() + "/login_commit.do", web.getStringExtra("url"));
        String form = new String(web.getByteArrayExtra("postData"));
        // The form is URL-encoded: the name and goUrl are percent-encoded, and the password is the
        // student's phone.
        assertEquals("username=%c0%ee%d0%a1%c3%f7&password=" + TestSupport.STUDENT_PHONE + "&goUrl=%2Fportal%2Fact%2Fa1.html", form);
        // The portal logs the student in and shows the activity's page; a wrong password is refused.
        assertTrue(TestSupport.http("/login_commit.do", form).contains("<h1>少儿绘画大赛</h1>"));
        assertTrue(TestSupport.http("/login_commit.do", form.replace(TestSupport.STUDENT_PHONE, "13900000009")).contains("用户名或密码错误"));
    }

    /** At start the app asks version.do and offers a newer version; two versions ahead it is forced. */
    @Test
    public void startOffersANewVersion() {
        main();
        // Gives the version request time to answer before checking that no dialog appeared.
        TestSupport.settle(300);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()); // seed: version 1, as installed

        TestSupport.reset(); // no cached answer
        // With the server two versions ahead, the update must be forced: a non-cancellable dialog
        // with no negative button and the version's message.
        TestSupport.backend().store().root.getAsJsonObject("version").addProperty("appVersionValue", 3);
        MainActivity main = main();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("首个版本", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posts, after which a VIEW intent
        // for the apk on the backend must have been started.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TestSupport.backend().url() + "/files/brarolix.apk", view.getDataString());
    }
}
