/*
 * Covers the start of the app: the first run, with and without a location fix; student log-in from
 * the home grid; dean and teacher log-in and a change of organisation from settings; and student
 * registration, including a refused duplicate. The location fix is faked through the system
 * properties location.province and location.city, which tearDown clears. The static helpers are
 * package-visible so other tests can reuse them. They build an activity, take the next started
 * intent and check its target, pick a row in a list dialog by its text, and walk the
 * province-city-organisation picker.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** The start: first run, log-ins, register, settings (jobs 1-5 of the start issue). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application context, used for string resources and for reading the saved organisation.
     */
    private Context app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Clearing the properties keeps a faked fix from reaching later tests, which then run as
        // if no location was found.
        System.clearProperty("location.province");
        System.clearProperty("location.city");
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume, so views and first loads are
        // in place when it returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** The next screen the activity started, checked to be cls. */
    static Intent next(Activity a, Class<?> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // getNextStartedActivity pops the queue and returns null when nothing was started, which
        // fails here with a message.
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Taps row i of the list dialog that the activity shows (province, city, grade). */
    static void pickInDialog(FragmentActivity a, String tag, String label) {
        // Idling the main looper lets the pending dialog transaction run, so findFragmentByTag can
        // see the dialog.
        ShadowLooper.idleMainLooper();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, d);
        ListView list = (ListView) d.getView().findViewById(R.id.list_view);
        // Rows are matched on their tv_text_view text, rendered through getView, and the looper is
        // idled again so the pick's effects land before returning.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.tv_text_view)).getText().toString())) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + tag);
    }

    static void clickOrg(Activity a, String name) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        // The organisation list loads asynchronously, so it is waited for before items are read as
        // Organization.
        TestSupport.await(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Organization) list.getAdapter().getItem(i)).name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no organisation " + name);
    }

    /** In the picker that intent opens: 江苏省, 南京市, then the organisation with this name. */
    static SelectOrgActivity pickOrgOfNanjing(Intent intent, String name) {
        SelectOrgActivity org = start(SelectOrgActivity.class, intent);
        // Fixed waits are used here because there is no single view to poll for the provinces and
        // cities.
        TestSupport.settle(200); // the provinces arrive
        org.findViewById(R.id.tv_province).performClick();
        // Each list dialog's tag is its prompt string, so the tag comes from the same string
        // resource.
        pickInDialog(org, org.getString(R.string.please_select_province), "江苏省");
        TestSupport.settle(300); // its cities arrive
        org.findViewById(R.id.tv_city_area).performClick();
        pickInDialog(org, org.getString(R.string.please_select_city_area), "南京市");
        clickOrg(org, name);
        return org;
    }

    @Test
    public void firstRunTakesTheLocatedCityAndSavesTheServer() {
        System.setProperty("location.province", "江苏省");
        // These two properties stand in for a location fix, so the first run sees this province
        // and city.
        System.setProperty("location.city", "南京市");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a chosen organisation, MainActivity finishes at once and opens the picker with
        // first_selected set.
        assertTrue(main.isFinishing());
        Intent pick = next(main, SelectOrgActivity.class);
        assertTrue(pick.getBooleanExtra("first_selected", false));

        SelectOrgActivity org = start(SelectOrgActivity.class, pick);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog located = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(located).getMessage().toString().contains("江苏省南京市"));
        // Accepting the located city fills the province and city fields and loads that city's 2
        // organisations.
        located.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> "南京市".equals(text(org, R.id.tv_city_area))
                && ((ListView) org.findViewById(R.id.list_view)).getAdapter().getCount() == 2);
        assertEquals("江苏省", text(org, R.id.tv_province));

        clickOrg(org, "晨曦艺术学校");
        // Picking an organisation saves its site id and sets the base URL to the test backend's.
        assertEquals(TestSupport.ORG2, Organization.getSiteId(app));
        assertEquals(TestSupport.backend().url(), com.brarolix.utils.Config.getBaseUrl());
        Intent back = next(org, MainActivity.class);
        MainActivity home = start(MainActivity.class, back);
        // With an organisation saved, MainActivity stays open and shows its name as the title.
        assertFalse(home.isFinishing());
        assertEquals("晨曦艺术学校", text(home, R.id.tv_title));
    }

    @Test
    public void firstRunWithoutAFixLeavesTheChoiceToTheUser() {
        SelectOrgActivity org = start(SelectOrgActivity.class, new Intent(app, SelectOrgActivity.class)
                .putExtra("first_selected", true));
        // With no properties there is no fix, so the failure toast is shown and the choice is left
        // to the user.
        TestSupport.await(() -> "定位失败".equals(ShadowToast.getTextOfLatestToast()));
        org.findViewById(R.id.tv_city_area).performClick();
        assertEquals(app.getString(R.string.hint_select_province_first), ShadowToast.getTextOfLatestToast());
        // Tapping the city before a province only hints, and no organisation is saved.
        assertNull(Organization.get(app));
    }

    /** Log-in as a student from the home tab: empty field, wrong pair (server's msg), then right. */
    @Test
    public void studentLogsInFromTheHomeGrid() {
        TestSupport.pickOrg(app);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        android.widget.GridView grid = MainScreenTest.grid(main);
        // Position 1 of the home grid needs a log-in. login_type 0 is the student log-in, while
        // settings uses 1 for a dean and 2 for a teacher.
        grid.performItemClick(null, 1, 1); // 我的班级 needs a log-in
        Intent i = next(main, LoginActivity.class);
        assertEquals(0, i.getIntExtra("login_type", -1));

        LoginActivity login = start(LoginActivity.class, i);
        // The student hint is waited for because it is set only after the screen has loaded.
        TestSupport.await(() -> app.getString(R.string.hint_input_account2).equals(
                ((EditText) login.findViewById(R.id.et_name)).getHint().toString()));
        login.login(null);
        // An empty name is rejected with the hint text itself. With a name but no phone, the phone
        // prompt shows next.
        assertEquals(app.getString(R.string.hint_input_account2), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_name, TestSupport.STUDENT_NAME);
        login.login(null);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_password, "13900000009");
        login.findViewById(R.id.btn_sign_in).performClick();
        // A wrong name and phone pair shows the server's message, and the user stays logged out.
        TestSupport.await(() -> "用户名或手机号码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(XUser.hasLogin());

        // The ID number works as well as the name.
        type(login, R.id.et_name, "320102201001010011");
        // The student's phone number is the second field of this log-in.
        type(login, R.id.et_password, TestSupport.STUDENT_PHONE);
        login.findViewById(R.id.btn_sign_in).performClick();
        TestSupport.await(login::isFinishing);
        assertEquals(TestSupport.STUDENT_ID, XUser.getCurrentUser().id);
        assertEquals("三年级", XUser.getCurrentUser().gradeName);
        assertEquals(0, XUser.loginType());
        Intent back = next(login, MainActivity.class);
        // The return to MainActivity carries FLAG_ACTIVITY_CLEAR_TOP, so the screens above it are
        // dropped.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Settings: organisation and grade, dean and teacher log-in (account + password), change organisation. */
    @Test
    public void settingsSwitchToDeanOrTeacherAndChangeTheOrganisation() {
        TestSupport.loginStudent();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.iv_setting).performClick();
        SettingActivity settings = start(SettingActivity.class, next(main, SettingActivity.class));
        assertEquals("星光少年宫", text(settings, R.id.tv_organization));
        // For a logged-in student, settings shows both the organisation and the grade.
        assertEquals("三年级", text(settings, R.id.tv_grade));

        settings.findViewById(R.id.tv_dean).performClick();
        Intent i = next(settings, LoginActivity.class);
        assertEquals(1, i.getIntExtra("login_type", -1));
        LoginActivity dean = start(LoginActivity.class, i);
        // The dean's log-in asks for an account instead of a name, and the hint shows it.
        assertEquals(app.getString(R.string.hint_input_account), ((EditText) dean.findViewById(R.id.et_name)).getHint());
        type(dean, R.id.et_name, TestSupport.DEAN);
        type(dean, R.id.et_password, "wrong");
        dean.login(null);
        TestSupport.await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(dean, R.id.et_password, TestSupport.PASSWORD);
        dean.login(null);
        TestSupport.await(dean::isFinishing);
        assertEquals(1, XUser.loginType());
        // After a dean log-in, the type is 1 and the dean's record is readable through
        // Dean.getCurrentDean.
        assertEquals("王芳", Dean.getCurrentDean().name);

        settings.findViewById(R.id.tv_teacher).performClick();
        LoginActivity teacher = start(LoginActivity.class, next(settings, LoginActivity.class));
        type(teacher, R.id.et_name, TestSupport.TEACHER);
        type(teacher, R.id.et_password, TestSupport.PASSWORD);
        teacher.login(null);
        TestSupport.await(teacher::isFinishing);
        assertEquals(2, XUser.loginType());
        // The teacher's record is read through Dean.getCurrentDean as well, with log-in type 2.
        assertEquals(TestSupport.TEACHER_ID, Dean.getCurrentDean().id);

        // Change organisation: SelectOrgActivity for a result, then the row shows the new one.
        settings = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        // With a teacher logged in, the grade row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_grade).getVisibility());
        settings.selectOrg(null);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The default of true makes a missing extra fail the check, so the picker must have been
        // told explicitly that this is not the first run.
        assertFalse(pick.intent.getBooleanExtra("first_selected", true));
        SelectOrgActivity org = pickOrgOfNanjing(pick.intent, "晨曦艺术学校");
        assertTrue(org.isFinishing());
        // The picker's own result code is handed back, and settings then shows the newly chosen
        // organisation.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(org).getResultCode(), null);
        assertEquals("晨曦艺术学校", text(settings, R.id.tv_organization));
    }

    @Test
    public void studentRegistersAndLandsLoggedIn() {
        TestSupport.pickOrg(app, TestSupport.ORG2); // this site needs the ID number
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        login.gotoRegister(null);
        RegisterActivity reg = start(RegisterActivity.class, next(login, RegisterActivity.class));
        // A fixed wait lets the site setting and the grade list arrive before typing.
        TestSupport.settle(300); // setting + grades
        type(reg, R.id.et_user_name, "孙小美");
        type(reg, R.id.et_parent_phone_number, "13900000077");
        reg.register(null);
        // The ID number is checked before the grade, so the two prompts come in this order.
        assertEquals("请输入证件", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_identity, "320115201208080088");
        reg.register(null);
        assertEquals("请选择年级", ShadowToast.getTextOfLatestToast());

        reg.findViewById(R.id.btn_grade).performClick();
        ShadowLooper.idleMainLooper();
        // The grade dialog is tagged "select grade" and titled with the same prompt.
        DialogFragment grades = (DialogFragment) reg.getSupportFragmentManager().findFragmentByTag("select grade");
        assertEquals("请选择年级", ((TextView) grades.getView().findViewById(R.id.tv_title)).getText().toString());
        pickInDialog(reg, "select grade", "二年级");
        assertEquals("二年级", text(reg, R.id.btn_grade));
        reg.findViewById(R.id.rb_female).performClick();
        reg.findViewById(R.id.tv_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 7 here is shown as 08.
        date.updateDate(2012, 7, 8);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2012-08-08", text(reg, R.id.tv_date));

        reg.register(null);
        TestSupport.await(reg::isFinishing);
        XUser me = XUser.getCurrentUser();
        assertEquals("孙小美", me.name);
        assertEquals("二年级", me.gradeName);
        assertEquals(0, XUser.loginType());
        JsonObject row = TestSupport.backend().store().find("students", me.id);
        // The stored row records the female button as "1", and keeps the birthday string and the
        // site the student registered at.
        assertEquals("1", Store.s(row, "gender"));
        assertEquals("2012-08-08", Store.s(row, "birthdayStr"));
        assertEquals(TestSupport.ORG2, Store.s(row, "siteId"));
        // Besides checking, next pops the MainActivity intent that registration started.
        next(reg, MainActivity.class);

        // The same student again is refused with the server's message.
        RegisterActivity again = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        TestSupport.settle(300);
        type(again, R.id.et_user_name, "孙小美");
        type(again, R.id.et_parent_phone_number, "13900000077");
        type(again, R.id.et_identity, "320115201208080088");
        // The grade is handed in directly through onGradeSelected, built from JSON, instead of
        // through the dialog.
        again.onGradeSelected(new com.google.gson.Gson().fromJson("{\"resCode\":\"02\",\"resName\":\"二年级\"}",
                com.brarolix.entity.Grade.class));
        again.findViewById(R.id.tv_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Accepting the date dialog unchanged still sets a date, and idling lets it land before
        // registering.
        ShadowLooper.idleMainLooper();
        again.register(null);
        TestSupport.await(() -> "该学生已注册".equals(ShadowToast.getTextOfLatestToast()));
        // The server's refusal is shown as a toast, and no screen is started.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
