/*
 * Exercises the teacher and student check-in screens under Robolectric against the test backend.
 * Each test resets TestSupport, logs in and builds a screen with intent extras such as class_id.
 * It then waits for background answers to fill lists before tapping rows or calling the screens'
 * click handlers directly. Screens are chained by reading the intents they start and building the
 * next activity from them. The static helpers at the end find and click views, read table cells
 * and count list rows without a PullToRefreshListView's header and footer.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.entity.IFilter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.CheckinApi;

/** Issue 7, jobs 2-7: check-in classes, records, marking, a new check-in, the roll and the student's check-ins. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void checkinClassesFilterAndOpenTheMenu() {
        TestSupport.loginTeacher();
        TeacherCheckinClassListActivity a = Robolectric.buildActivity(TeacherCheckinClassListActivity.class).setup().get();
        ListView list = list(a);
        // The teacher has five check-in classes before any filter is applied.
        TestSupport.await(() -> rows(list) == 5);

        a.findViewById(R.id.layout_filter_area).performClick();
        pick(a.getSupportFragmentManager(), "鼓楼校区");
        TestSupport.await(() -> rows(list) == 2); // 素描初级班, 素描中级班
        a.findViewById(R.id.layout_filter_school_year).performClick();
        pick(a.getSupportFragmentManager(), "2016");
        // Filters combine: that area and school year 2016 together match nothing.
        TestSupport.await(() -> rows(list) == 0);
        a.findViewById(R.id.layout_filter_area).performClick();
        pick(a.getSupportFragmentManager(), "全部");
        // Setting the area back to all keeps the 2016 year filter, leaving one class.
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("儿童画秋季班", text(row(list, 0), R.id.tv_class_name));

        clickRow(list, 0);
        // The menu screen is built from the intent the class row started.
        TeacherCheckinActivity menu = Robolectric.buildActivity(TeacherCheckinActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("儿童画秋季班", text(menu, R.id.tv_title));
        // Menu entries are clicked by their visible labels.
        click(menu, "今日点到");
        Intent today = shadowOf(menu).getNextStartedActivity();
        assertEquals(TeacherCheckinHistoryListActivity.class.getName(), today.getComponent().getClassName());
        assertEquals("c6", today.getStringExtra("class_id"));
        // The today and history entries open the same list screen, told apart by the is_today
        // extra.
        assertTrue(today.getBooleanExtra("is_today", false));
        click(menu, "历史点到");
        assertFalse(shadowOf(menu).getNextStartedActivity().getBooleanExtra("is_today", false));
        click(menu, "新增点到");
        Intent add = shadowOf(menu).getNextStartedActivity();
        assertEquals(TeacherAddCheckinListActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("c6", add.getStringExtra("class_id"));
    }

    @Test
    public void recordsOfAClassArePaged() {
        TestSupport.loginTeacher();
        // With pages of two, the three records of c1 need one pull-up.
        TestSupport.backend().pageSize(2);
        TeacherCheckinHistoryListActivity h = history(false);
        ListView list = list(h);
        TestSupport.await(() -> rows(list) == 2);
        // Newest first: the first row is the latest date, and 1/2 means one of two students
        // signed.
        assertEquals("2017-03-18", text(row(list, 0), R.id.tv_date));
        assertEquals("09:00", text(row(list, 0), R.id.tv_time));
        assertEquals("1/2", text(row(list, 0), R.id.tv_signed));
        // A pull-up asks for the next page and appends it.
        h.onPullUpToRefresh(ptr(h));
        TestSupport.await(() -> rows(list) == 3);
        assertEquals("2017-03-04", text(row(list, 2), R.id.tv_date));

        TeacherCheckinHistoryListActivity today = history(true);
        // No record is dated today, so there is nothing to await; settle waits before checking
        // that the list is empty.
        TestSupport.settle(300);
        assertEquals(0, rows(list(today)));
    }

    @Test
    public void markingAllAndSubmittingChangesTheRecord() {
        TestSupport.loginTeacher();
        TeacherCheckinHistoryListActivity h = history(false);
        ListView records = list(h);
        TestSupport.await(() -> rows(records) == 3);
        clickRow(records, 1); // 2017-03-11: 李小明 absent, 王小红 present
        // The detail screen is started for a result so the list can refresh when it returns.
        Intent open = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals("sg2", open.getStringExtra("main_id"));

        TeacherCheckinDetailActivity d = Robolectric.buildActivity(TeacherCheckinDetailActivity.class, open).setup().get();
        ListView list = list(d);
        TestSupport.await(() -> rows(list) == 2);
        assertEquals("李小明", text(row(list, 0), R.id.tv_name));
        // The select and submit methods take the clicked View; null is passed because they are
        // called directly.
        d.deselectAll(null);
        // The title counts present students over all students, so deselecting all gives 0/2.
        assertEquals("到课详情(0/2)", text(d, R.id.tv_title));
        // Tapping a student row toggles that student, here adding one.
        clickRow(list, 1);
        assertEquals("到课详情(1/2)", text(d, R.id.tv_title));
        d.selectAll(null);
        assertEquals("到课详情(2/2)", text(d, R.id.tv_title));
        d.commit(null);
        TestSupport.await(d::isFinishing);
        // A successful submit finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());

        // Delivering that result to the list makes it reload, so record sg2 now reads 2/2.
        shadowOf(h).receiveResult(open, Activity.RESULT_OK, null);
        TestSupport.await(() -> "2/2".equals(text(row(records, 1), R.id.tv_signed)));
    }

    @Test
    public void theRecordsStudentsReloadWithoutCopiesAndSurviveAnErrorAnswer() {
        TestSupport.loginTeacher();
        Intent open = new Intent(Intent.ACTION_MAIN).putExtra("main_id", "sg2").putExtra("class_id", "c1");
        TeacherCheckinDetailActivity d = Robolectric.buildActivity(TeacherCheckinDetailActivity.class, open).setup().get();
        ListView list = list(d);
        TestSupport.await(() -> rows(list) == 2);
        d.onPullUpToRefresh(ptr(d)); // the list is not paged: the same two students come again
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The reload replaced the rows instead of appending a second copy of them.
        assertEquals(2, rows(list));

        Backend b = TestSupport.backend();
        // The student-list endpoint now answers with an error message on the next refresh.
        b.on("/teacher/signStudentList.do", req -> Backend.msg("点到记录不存在"));
        try {
            d.onPullDownToRefresh(ptr(d));
            TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Puts the normal check-in handlers back even if the wait above fails.
            new CheckinApi().register(b);
        }
        // After the error answer the earlier rows are kept unchanged.
        assertEquals("李小明", text(row(list, 0), R.id.tv_name));
        assertEquals(2, rows(list));
    }

    @Test
    public void aNewCheckinReachesTheRecordsAndTheStudent() {
        TestSupport.loginTeacher();
        Intent in = new Intent(Intent.ACTION_MAIN).putExtra("class_id", "c1");
        TeacherAddCheckinListActivity a = Robolectric.buildActivity(TeacherAddCheckinListActivity.class, in).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        // This screen uses a plain list view, so getCount is the row count.
        TestSupport.await(() -> list.getCount() == 2);
        clickRow(list, 0); // 李小明 present, 王小红 stays absent
        a.commit(null);
        TestSupport.await(a::isFinishing);
        // The confirmation toast is shown once the submission succeeds.
        assertEquals("点到已提交", ShadowToast.getTextOfLatestToast());

        TeacherCheckinHistoryListActivity today = history(true);
        TestSupport.await(() -> rows(list(today)) == 1);
        // The new record shows one of the two students present.
        assertEquals("1/2", text(row(list(today), 0), R.id.tv_signed));

        TestSupport.loginStudent(); // 李小明
        CheckinActivity c = Robolectric.buildActivity(CheckinActivity.class).setup().get();
        LinearLayout todayRows = (LinearLayout) c.findViewById(R.id.layout_today_checkin);
        LinearLayout totals = (LinearLayout) c.findViewById(R.id.layout_statistics);
        // Two children are one table row and its divider; the totals table must also have loaded.
        TestSupport.await(() -> todayRows.getChildCount() == 2 && totals.getChildCount() > 0);
        assertEquals("素描初级班", cell(todayRows, 0, 0));
        // The student is marked present in today's row.
        assertEquals("已到", cell(todayRows, 0, 1));
        assertEquals("3/4", cell(totals, 0, 1)); // 2 of 3 before, plus today's
    }

    @Test
    public void theRollDialsAStudent() {
        TestSupport.loginTeacher();
        Intent in = new Intent(Intent.ACTION_MAIN).putExtra("class_id", "c1").putExtra("class_name", "素描初级班");
        StudentRollActivity a = Robolectric.buildActivity(StudentRollActivity.class, in).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        TestSupport.await(() -> list.getCount() == 2);
        // Row 1 is the second student on the roll.
        assertEquals("王小红", text(row(list, 1), R.id.tv_name));
        clickRow(list, 1);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Tapping a row opens the dialler with that student's number rather than placing a call.
        assertEquals("tel:13900000002", dial.getData().toString());
    }

    @Test
    public void aStudentSeesTotalsAndOneClassHistory() {
        TestSupport.loginStudent();
        // Left at once: the answers that land after it closed (run by the awaits below) change nothing.
        Robolectric.buildActivity(CheckinActivity.class).setup().pause().stop().destroy();
        // A second instance is the one the test reads from.
        CheckinActivity c = Robolectric.buildActivity(CheckinActivity.class).setup().get();
        assertEquals("我的点到", text(c, R.id.tv_title));
        LinearLayout totals = (LinearLayout) c.findViewById(R.id.layout_statistics);
        TestSupport.await(() -> totals.getChildCount() == 6); // three classes, each row with its divider
        // The student has no check-in today, so the today table stays empty.
        assertEquals(0, ((LinearLayout) c.findViewById(R.id.layout_today_checkin)).getChildCount());
        assertEquals("素描初级班", cell(totals, 0, 0));
        // Two of three check-ins present for the first class.
        assertEquals("2/3", cell(totals, 0, 1));

        // Child 0 is the first class row; tapping it opens that class's history.
        totals.getChildAt(0).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals("c1", next.getStringExtra("class_id"));
        StudentCheckinDetailActivity d = Robolectric.buildActivity(StudentCheckinDetailActivity.class, next).setup().get();
        ListView list = (ListView) d.findViewById(R.id.list_view);
        TestSupport.await(() -> list.getCount() == 3);
        assertEquals("素描初级班", text(d, R.id.tv_class_name));
        // The second entry of that history is an absence.
        assertEquals("未到", text(row(list, 1), R.id.tv_status));
    }

    @Test
    public void theUnusedCheckinClassListStarts() {
        TestSupport.loginTeacher();
        CheckinClassListActivity a = Robolectric.buildActivity(CheckinClassListActivity.class).setup().get();
        assertEquals("点到班级列表", text(a, R.id.tv_title));
        // With nothing loaded the empty view is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    }

    // --- helpers (shared with ManagementTest) ---

    /** Picks the entry named name in the filter dialog just shown through fm. */
    static void pick(FragmentManager fm, String name) {
        // Runs the pending show transaction so the dialog fragment and its view exist now.
        fm.executePendingTransactions();
        ListView l = null;
        // If several dialog fragments are present, the last one found is used.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment) l = (ListView) f.getView().findViewById(R.id.list_view);
        }
        ListAdapter filters = l.getAdapter();
        // A one-element array, because the lambda cannot assign to a local variable.
        int[] at = {-1};
        TestSupport.await(() -> { // the filter lists load in the background
            for (int i = 0; i < filters.getCount(); i++) {
                // The last matching index wins, and once one is found the wait ends.
                if (name.equals(((IFilter) filters.getItem(i)).getName())) at[0] = i;
            }
            return at[0] >= 0;
        });
        // No row view is passed; position and id both carry the found index.
        l.performItemClick(null, at[0], at[0]);
    }

    static PullToRefreshListView ptr(android.app.Activity a) {
        return (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
    }

    static ListView list(android.app.Activity a) {
        // The inner ListView that holds the rows along with the pull-to-refresh header and footer.
        return ptr(a).getRefreshableView();
    }

    static int rows(ListView l) {
        // For example, a count of 4 with one header and one footer gives 2 data rows.
        return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    static View row(ListView l, int i) {
        // Data row i sits after the header views, so with one header row 0 is adapter position 1.
        int p = l.getHeaderViewsCount() + i;
        return l.getAdapter().getView(p, null, l);
    }

    static void clickRow(ListView l, int i) {
        int p = l.getHeaderViewsCount() + i;
        // The adjusted position is passed as both position and id, as a tap on that row would
        // report.
        l.performItemClick(row(l, i), p, p);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing this text, or the row (android:onClick) around it. */
    static void click(android.app.Activity a, String label) {
        // Searches the whole window, so labels in title bars and menus are found too.
        View v = find(a.getWindow().getDecorView(), label);
        assertTrue("no view " + label, v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent(); // a label inside a clickable row
        v.performClick();
    }

    static View find(View v, String label) {
        // Depth-first: the first TextView in child order whose text equals the label is returned.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static TeacherCheckinHistoryListActivity history(boolean today) {
        Intent in = new Intent(Intent.ACTION_MAIN).putExtra("class_id", "c1");
        // The extra is added only for today's list; otherwise it is absent and reads as false.
        if (today) in.putExtra("is_today", true);
        return Robolectric.buildActivity(TeacherCheckinHistoryListActivity.class, in).setup().get();
    }

    /** The text of column col in row r of a fragment-built table (rows alternate with dividers). */
    private static String cell(LinearLayout table, int r, int col) {
        // Rows sit at even indexes with dividers between them, so row 1 is child 2.
        return ((TextView) ((LinearLayout) table.getChildAt(2 * r)).getChildAt(col)).getText().toString();
    }
}
