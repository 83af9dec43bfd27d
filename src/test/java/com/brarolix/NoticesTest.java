/*
 * Exercises the notice screens: a student paging and opening notices, a failed reload, the
 * teacher's menus, sending a notice through the class picker and checking which students receive
 * it, filtering the picker by school year, a class's sent-notice history, and the placeholder for
 * received notices. Each test logs in, builds activities from the intents that earlier screens
 * queued, and polls with TestSupport.await for asynchronous loads. The helpers at the end work on
 * any PullToRefreshListView screen. They count and render rows without the header and footer
 * views, and they click a view by searching the window's view tree for its text.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.entity.IFilter;
import com.brarolix.entity.Notification;
import com.brarolix.utils.Config;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 10: students read notices; teachers and deans send them to classes and see what they sent. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void studentPagesNoticesAndOpensOne() {
        TestSupport.loginStudent();
        // Page size 1 makes the first load show one notice, a pull-up add the second, and a
        // pull-down reload just the first page again.
        TestSupport.backend().pageSize(1);
        MyNotificationActivity a = Robolectric.buildActivity(MyNotificationActivity.class).setup().get();
        ListView list = list(a);
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("素描初级班本周六请自带2B、4B铅笔和素描本。", text(row(list, 0), R.id.tv_content));

        a.onPullUpToRefresh(ptr(a));
        TestSupport.await(() -> rows(list) == 2);
        // A pull-down restarts from the first page, so the count falls back from 2 to 1.
        a.onPullDownToRefresh(ptr(a));
        TestSupport.await(() -> rows(list) == 1);

        clickRow(list, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The intent the row click queued is fed straight in, so the detail screen receives the
        // same extras as it would in the app.
        NotificationDetailActivity d = Robolectric.buildActivity(NotificationDetailActivity.class, next).setup().get();
        TestSupport.await(() -> "星光少年宫".equals(text(d, R.id.tv_organization)));
        assertEquals("2017-04-21 18:30:00", text(d, R.id.tv_date_and_time));

        // A notice:// banner passes only the id; the screen fetches the rest.
        Intent banner = new Intent(a, NotificationDetailActivity.class).putExtra("notification_id", "n1");
        NotificationDetailActivity b = Robolectric.buildActivity(NotificationDetailActivity.class, banner).setup().get();
        // Only the id was passed, so this waits for the fetched content instead of checking it at
        // once.
        TestSupport.await(() -> text(b, R.id.tv_content).startsWith("期中家长会"));
    }

    @Test
    public void aFailedReloadKeepsTheNextPage() {
        TestSupport.loginStudent();
        TestSupport.backend().pageSize(1);
        MyNotificationActivity a = Robolectric.buildActivity(MyNotificationActivity.class).setup().get();
        ListView list = list(a);
        TestSupport.await(() -> rows(list) == 1);
        // The real base URL is kept so it can be restored once the failed pull-down is over.
        String url = Config.getBaseUrl();
        Config.setBaseUrl("http://127.0.0.1:1"); // nothing listens there: the pull-down fails
        // In the pull-to-refresh library, setRefreshing(false) puts the widget into its refreshing
        // state without scrolling. The await below therefore only returns once the failed
        // pull-down has ended that state.
        ptr(a).setRefreshing(false);
        a.onPullDownToRefresh(ptr(a));
        TestSupport.await(() -> !ptr(a).isRefreshing());
        // The URL is restored before the pull-up, so only the reload fails.
        Config.setBaseUrl(url);
        // The pull-up must still ask for the second page: if the failed reload had reset the
        // paging, this would fetch page one again and the second row would not be the second
        // notice.
        a.onPullUpToRefresh(ptr(a));
        TestSupport.await(() -> rows(list) == 2);
        assertTrue(text(row(list, 1), R.id.tv_content).startsWith("期中家长会"));
    }

    @Test
    public void noticeMenusOpenTheirScreens() {
        TestSupport.loginTeacher();
        TeacherNotificationActivity menu = Robolectric.buildActivity(TeacherNotificationActivity.class).setup().get();
        click(menu, "班级历史通知");
        Intent history = shadowOf(menu).getNextStartedActivity();
        assertEquals(TeacherNotificationHistoryActivity.class.getName(), history.getComponent().getClassName());
        // Opened from the general menu, the history screen receives no class_id extra.
        assertNull(history.getStringExtra("class_id"));
        click(menu, "发布新通知");
        assertEquals(ReleaseNotificationActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Opened from a class, the release screen gets that class preset as its target, and its
        // name is shown in the target field.
        Intent forClass = new Intent(menu, ClassNotificationActivity.class)
                .putExtra("class_id", "c1").putExtra("class_name", "素描初级班");
        ClassNotificationActivity c = Robolectric.buildActivity(ClassNotificationActivity.class, forClass).setup().get();
        click(c, "发布新通知");
        Intent release = shadowOf(c).getNextStartedActivity();
        assertEquals(ReleaseNotificationActivity.class.getName(), release.getComponent().getClassName());
        ReleaseNotificationActivity r = Robolectric.buildActivity(ReleaseNotificationActivity.class, release).setup().get();
        assertEquals("素描初级班", text(r, R.id.tv_notification_target));
    }

    @Test
    public void teacherSendsANoticeThatReachesOnlyItsClass() {
        TestSupport.loginTeacher();
        // Built without extras, the release screen starts with no target.
        ReleaseNotificationActivity r = Robolectric.buildActivity(ReleaseNotificationActivity.class).setup().get();

        // Picking nothing leaves no target.
        TeacherSelectClassActivity pick = pickClasses(r);
        // commit(null) stands in for the button's onClick. Even with nothing picked, it sets
        // RESULT_OK with an ArrayList extra, as deliver checks.
        pick.commit(null);
        deliver(r, pick);
        // The toast is read at once because the missing target is rejected before any request is
        // made.
        r.release(null);
        assertEquals("请先选择通知对象", ShadowToast.getTextOfLatestToast());

        pick = pickClasses(r);
        EditText search = (EditText) pick.findViewById(R.id.et_search);
        search.setText("素描初级");
        // The search narrows the picker to the single class matching the text; tapping it selects
        // it and updates the title count.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = list(pick);
        TestSupport.await(() -> rows(list) == 1);
        clickRow(list, 0);
        assertEquals("已选1个对象", text(pick, R.id.tv_title));
        pick.commit(null);
        deliver(r, pick);
        // Picked class names are joined each followed by ";", so one pick ends with a single ";".
        assertEquals("素描初级班;", text(r, R.id.tv_notification_target));

        r.release(null);
        // The target is now set, so the check that fails is the one for empty content.
        assertEquals("请输入通知内容", ShadowToast.getTextOfLatestToast());
        ((EditText) r.findViewById(R.id.et_notification_content)).setText("  周六写生课改到公园进行。 ");
        // The content was typed with spaces around it, and the student's row below shows it
        // trimmed.
        r.release(null);
        TestSupport.await(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast, the release screen finishes itself.
        assertTrue(r.isFinishing());

        TestSupport.loginStudent("王小红", "13900000002"); // in 素描初级班
        MyNotificationActivity mine = Robolectric.buildActivity(MyNotificationActivity.class).setup().get();
        TestSupport.await(() -> rows(list(mine)) > 0);
        // Row 0 is expected to be the newly sent notice, ahead of any older ones.
        assertEquals("周六写生课改到公园进行。", text(row(list(mine), 0), R.id.tv_content));

        TestSupport.loginStudent("赵小刚", "13900000003"); // not in it
        MyNotificationActivity other = Robolectric.buildActivity(MyNotificationActivity.class).setup().get();
        TestSupport.await(() -> rows(list(other)) > 0);
        // Every row of the other student is checked, so the new notice can't be hiding further
        // down the list.
        for (int i = 0; i < rows(list(other)); i++) {
            assertFalse(text(row(list(other), i), R.id.tv_content).contains("写生"));
        }
    }

    @Test
    public void classPickerFiltersBySchoolYear() {
        TestSupport.loginTeacher();
        TeacherSelectClassActivity pick = Robolectric.buildActivity(TeacherSelectClassActivity.class).setup().get();
        ListView list = list(pick);
        // Unfiltered, the picker lists all 5 of the teacher's classes.
        TestSupport.await(() -> rows(list) == 5);
        // The array holds the list so the lambda can assign it. Inside await, openFilter reopens
        // the dialog on each poll until its list has loaded all 3 years.
        ListView[] box = new ListView[1];
        TestSupport.await(() -> (box[0] = openFilter(pick, R.id.layout_filter_school_year)).getCount() == 3);
        ListView years = box[0];
        int at = -1;
        for (int i = 0; i < years.getCount(); i++) {
            // Rows are IFilter items matched by name, and at stays -1 if no row has the year.
            if ("2016".equals(((IFilter) years.getItemAtPosition(i)).getName())) at = i;
        }
        // performItemClick accepts a null view here, since only the position and id are used to
        // pick the filter.
        years.performItemClick(null, at, at);
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("儿童画秋季班", text(row(list, 0), R.id.tv_class_name));
        assertEquals("2016", text(pick, R.id.tv_school_year));
    }

    @Test
    public void classHistoryPagesSentNoticesAndOpensOne() {
        TestSupport.loginTeacher();
        TestSupport.backend().pageSize(1);
        // Page size 1 gives the history one sent notice at first and two after a pull-up.
        Intent forClass = new Intent(Intent.ACTION_MAIN).putExtra("class_id", "c1").putExtra("class_name", "素描初级班");
        ClassNotificationActivity c = Robolectric.buildActivity(ClassNotificationActivity.class, forClass).setup().get();
        click(c, "班级历史通知");
        TeacherNotificationHistoryActivity h = Robolectric.buildActivity(TeacherNotificationHistoryActivity.class,
                shadowOf(c).getNextStartedActivity()).setup().get();
        ListView list = list(h);
        TestSupport.await(() -> rows(list) == 1);
        h.onPullUpToRefresh(ptr(h));
        TestSupport.await(() -> rows(list) == 2);
        assertTrue(text(row(list, 1), R.id.tv_content).startsWith("期中家长会"));

        clickRow(list, 1);
        // The history row hands the whole Notification to the next screen as a parcelable, not
        // just its id, so its fields can be read straight from the intent.
        Notification n = shadowOf(h).getNextStartedActivity().getParcelableExtra("notification");
        assertTrue(n.content.startsWith("期中家长会"));
        assertEquals("星光少年宫", n.siteName);
    }

    @Test
    public void receivedNoticesComeSoonButTheScreenStarts() {
        TestSupport.loginTeacher();
        TeacherNotificationActivity menu = Robolectric.buildActivity(TeacherNotificationActivity.class).setup().get();
        click(menu, "我收到的通知");
        // This menu item only toasts and starts nothing, yet the screen it would open can still be
        // built directly, as below.
        assertEquals("敬请期待，谢谢！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        TeacherNotificationReceivedActivity r = Robolectric.buildActivity(TeacherNotificationReceivedActivity.class)
                .setup().get();
        assertEquals("我收到的通知", text(r, R.id.tv_title));
        // After a fixed wait the list is still empty: nothing fills this screen.
        TestSupport.settle(300);
        assertEquals(0, rows(list(r)));
    }

    // --- helpers ---

    /** Taps a filter of the class picker (closing any filter still open); the list of the dialog it shows. */
    private static ListView openFilter(TeacherSelectClassActivity a, int filterId) {
        // Dialogs still open are dismissed first, so the search below finds the newly shown dialog
        // and not an older one.
        for (Fragment f : fragments(a)) {
            if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
        }
        // executePendingTransactions makes the dismissal take effect now, and after the click it
        // makes the new dialog's view exist before it is searched.
        a.getSupportFragmentManager().executePendingTransactions();
        a.findViewById(filterId).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : fragments(a)) {
            if (f instanceof DialogFragment) return (ListView) f.getView().findViewById(R.id.list_view);
        }
        throw new AssertionError("no filter dialog");
    }

    private static List<Fragment> fragments(TeacherSelectClassActivity a) {
        // The support FragmentManager may return null when no fragment was ever added, so this
        // falls back to an empty list.
        List<Fragment> l = a.getSupportFragmentManager().getFragments();
        return l == null ? new ArrayList<Fragment>() : l;
    }

    /** Taps "select class" on the release screen and starts the picker it asked for; waits for its list. */
    private static TeacherSelectClassActivity pickClasses(ReleaseNotificationActivity r) {
        // selectClass(null) stands in for the button's onClick. The picker is then built from the
        // intent it queued, so it receives the extras the release screen sets.
        r.selectClass(null);
        Intent i = shadowOf(r).getNextStartedActivity();
        TeacherSelectClassActivity pick = Robolectric.buildActivity(TeacherSelectClassActivity.class, i).setup().get();
        // Waits for the first rows so callers can search or click at once.
        TestSupport.await(() -> rows(list(pick)) > 0);
        return pick;
    }

    /** Hands the picker's result back to the release screen. */
    private static void deliver(ReleaseNotificationActivity r, TeacherSelectClassActivity pick) {
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent data = shadowOf(pick).getResultIntent();
        assertTrue(data.getSerializableExtra("selected_classes") instanceof ArrayList);
        // receiveResult replays the picker's result code and data into the release screen's
        // onActivityResult, using a request intent that names the picker.
        shadowOf(r).receiveResult(new Intent(r, TeacherSelectClassActivity.class), Activity.RESULT_OK, data);
    }

    private static PullToRefreshListView ptr(Activity a) {
        return (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
    }

    private static ListView list(Activity a) {
        return ptr(a).getRefreshableView();
    }

    private static int rows(ListView l) {
        // getCount includes header and footer views, so they are subtracted to count data rows
        // only.
        return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    private static View row(ListView l, int i) {
        // Positions are offset by the header count. getView builds a fresh row from the adapter,
        // so this works without a laid-out list.
        int p = l.getHeaderViewsCount() + i;
        return l.getAdapter().getView(p, null, l);
    }

    private static void clickRow(ListView l, int i) {
        int p = l.getHeaderViewsCount() + i;
        // The click uses the header-offset position as both position and id, matching what the
        // item listener sees in the app.
        l.performItemClick(row(l, i), p, p);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing this text (a menu row with android:onClick). */
    private static void click(Activity a, String label) {
        // The search is depth-first over the whole window, so the first TextView in child order
        // whose text equals the label wins.
        View v = find(a.getWindow().getDecorView(), label);
        assertTrue("no view " + label, v != null);
        v.performClick();
    }

    private static View find(View v, String label) {
        // Only exact, whole-text matches count; a label that is part of a longer text is not
        // found.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
