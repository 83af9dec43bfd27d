/*
 * Robolectric tests that drive the class screens end to end: the open-class list with its paging,
 * search and filter dialogs, the apply detail and its receipt, the pay-way dialog, the student's
 * own class list and detail, and the class detail as seen by a student and by a teacher. Each test
 * starts from setUp's reset, then logs a user in or picks an organisation, builds an activity and
 * awaits a condition read back from its views, because the screens fill in after their requests
 * answer. Row reads and clicks go through the helpers at the end, which offset past the
 * pull-to-refresh list's header views so that row 0 is the first data row.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.fragment.ApplyClassListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Issue 6: open classes, applying and paying, my classes and their detail, ClassDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class ClassesTest {

    @Before
    public void setUp() {
        // Runs before every test so each one begins from the same backend data and session; later
        // tests count rows and stored applies and depend on that starting point.
        TestSupport.reset();
    }

    @Test
    public void openClassesArePagedAndSearched() {
        TestSupport.loginStudent();
        // With two rows per page the first load shows 2, a pull-up appends the second page to
        // reach 4, and a pull-down goes back to the first page only.
        TestSupport.backend().pageSize(2);
        ApplyClassListActivity a = Robolectric.buildActivity(ApplyClassListActivity.class).setup().get();
        // The list lives in a fragment found by its tag, so its view and refresh handlers are
        // reached through it rather than through the activity.
        ApplyClassListFragment f = fragment(a);
        ListView list = list(f.getView());
        // rows() counts data rows only, leaving out the list's header and footer views.
        TestSupport.await(() -> rows(list) == 2);
        assertEquals("素描初级班", text(row(list, 0), R.id.tv_class_name));

        // The pull-up handler is called directly instead of dragging the list; row 3 is then the
        // last row of the second page.
        f.onPullUpToRefresh(ptr(f.getView()));
        TestSupport.await(() -> rows(list) == 4);
        assertEquals("声乐合唱班", text(row(list, 3), R.id.tv_class_name));
        // A pull-down reloads from the first page and replaces the rows, so the count falls back
        // from 4 to 2.
        f.onPullDownToRefresh(ptr(f.getView()));
        TestSupport.await(() -> rows(list) == 2);

        EditText search = (EditText) f.getView().findViewById(R.id.et_search);
        search.setText("钢琴");
        // The search is sent through the editor's IME_ACTION_SEARCH action, as the keyboard's
        // search key would send it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("钢琴启蒙班", text(row(list, 0), R.id.tv_class_name));
        assertEquals("专业：钢琴", text(row(list, 0), R.id.tv_major));
    }

    @Test
    public void filtersNarrowOpenClasses() {
        TestSupport.loginStudent();
        ApplyClassListActivity a = Robolectric.buildActivity(ApplyClassListActivity.class).setup().get();
        ApplyClassListFragment f = fragment(a);
        ListView list = list(f.getView());
        TestSupport.await(() -> rows(list) == 4);
        // If a filter list has not loaded yet, pickFilter finds no entry with the label and fails
        // with "no row", so the lists are given time first.
        TestSupport.settle(300); // the four filter lists

        pickFilter(f, R.id.layout_filter_area, "玄武校区");
        // Filters combine: the area alone cuts 4 rows to 2, and adding the term below cuts them to
        // 1.
        TestSupport.await(() -> rows(list) == 2);
        assertEquals("玄武校区", text(f.getView(), R.id.tv_area));
        pickFilter(f, R.id.layout_filter_term, "暑期班");
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("声乐合唱班", text(row(list, 0), R.id.tv_class_name));
        // One pick at a time: answers to two picks in flight may land in either order.
        pickFilter(f, R.id.layout_filter_term, "全部");
        // Resetting the term first brings back the 2 rows of the chosen area; resetting the area
        // then restores all 4.
        TestSupport.await(() -> rows(list) == 2);
        pickFilter(f, R.id.layout_filter_area, "全部");
        TestSupport.await(() -> rows(list) == 4);

        // The specialty tree: a group only opens; its child filters.
        f.getView().findViewById(R.id.layout_filter_major).performClick();
        // Idling the main looper lets the dialog fragment commit and build its view before
        // dialog(f) looks for it.
        ShadowLooper.idleMainLooper();
        ExpandableListView tree = (ExpandableListView) dialog(f).getView().findViewById(R.id.list_view);
        assertEquals(3, tree.getExpandableListAdapter().getGroupCount()); // 全部, 美术, 音乐
        // In an ExpandableListView, flat positions count groups and visible children together;
        // with every group collapsed, positions 0, 1 and 2 are the three groups, so position 2
        // opens the third group.
        tree.performItemClick(null, 2, 2); // 音乐
        assertTrue(tree.isGroupExpanded(2));
        // Once the third group is open, its first child takes flat position 3, right after the
        // group at 2; a child click is what sets the filter.
        tree.performItemClick(null, 3, 3); // 钢琴, the first child of 音乐
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("钢琴", text(f.getView(), R.id.tv_specialty));
        assertEquals("钢琴启蒙班", text(row(list, 0), R.id.tv_class_name));

        pickFilter(f, R.id.layout_filter_time_slot, "周六");
        // A time-slot filter on top of the chosen specialty leaves no match, so the filters still
        // stack after the tree pick.
        TestSupport.await(() -> rows(list) == 0);
    }

    @Test
    public void studentAppliesOnceAndGetsAReceipt() {
        TestSupport.loginStudent();
        ApplyClassListActivity list = Robolectric.buildActivity(ApplyClassListActivity.class).setup().get();
        ListView rows = list(fragment(list).getView());
        TestSupport.await(() -> rows(rows) == 4);
        // Row 1 is the second data row; the click only records a started intent, which is read
        // back next.
        clickRow(rows, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("c2", next.getStringExtra("class_id"));
        // Robolectric records started activities instead of launching them, so the detail screen
        // is built from the captured intent.
        ApplyClassDetailActivity d = Robolectric.buildActivity(ApplyClassDetailActivity.class, next).setup().get();
        TestSupport.await(() -> "状态：报名中".equals(text(d, R.id.tv_status)));
        assertEquals("报名限制：三年级至六年级", text(d, R.id.tv_apply_limit));
        // The button starts enabled because this student has not yet applied to the class.
        assertTrue(d.findViewById(R.id.btn_apply_now).isEnabled());

        d.findViewById(R.id.btn_apply_now).performClick();
        TestSupport.await(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
        // receipt() fails unless the latest dialog holds the apply-number view.
        View receipt = receipt();
        // The pattern wants the label, then the letters YY, then one or more digits, so the number
        // itself can vary.
        assertTrue(text(receipt, R.id.tv_apply_number).matches("预约号：YY\\d+"));
        assertEquals("专业：国画", text(receipt, R.id.tv_major));
        assertEquals("班级：国画提高班", text(receipt, R.id.tv_class_name));
        assertEquals("学费：1800元", text(receipt, R.id.tv_fee));
        assertTrue(text(receipt, R.id.tv_apply_success_hint).contains("前完成缴费"));
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.btn_pay_now).getVisibility());

        // A second apply for the same class is refused.
        d.findViewById(R.id.btn_apply_now).performClick();
        // The same detail screen is reused for the second click; the refusal arrives as a toast.
        TestSupport.await(() -> "您已报名该班级，请勿重复报名".equals(ShadowToast.getTextOfLatestToast()));
        // ... and the class now shows the seat taken.
        ApplyClassDetailActivity again = Robolectric.buildActivity(ApplyClassDetailActivity.class, next).setup().get();
        // Only the status prefix is checked, since the status text for a taken seat is not fixed
        // here; the disabled button is the point.
        TestSupport.await(() -> text(again, R.id.tv_status).startsWith("状态："));
        assertFalse(again.findViewById(R.id.btn_apply_now).isEnabled());
    }

    /** 晨曦艺术学校's lottery is open: 芭蕾基础班 (1 of 1 seats) takes two new students, queuing; without a lottery a full class refuses. */
    @Test
    public void lotteryClassesQueuePastTheirSeats() {
        // Switches to the second organisation, whose single open class is the one each new student
        // applies to below.
        TestSupport.pickOrg(app(), TestSupport.ORG2);
        // Each entry is name, phone and card number, in the order the registration call below
        // reads them.
        String[][] kids = {{"孙小美", "13900000077", "320115201208080088"}, {"钱小乐", "13900000078", "320115201209090099"}};
        for (String[] kid : kids) {
            // Each student is registered straight through the backend endpoint, then logged in
            // with the same name and phone.
            TestSupport.post("/student/regist.do", "siteId", TestSupport.ORG2, "name", kid[0], "cellPhone", kid[1],
                    "cardNo", kid[2], "grade", "02");
            TestSupport.loginStudent(kid[0], kid[1]);
            ApplyClassListActivity a = Robolectric.buildActivity(ApplyClassListActivity.class).setup().get();
            ListView rows = list(fragment(a).getView());
            // This organisation lists exactly one open class, so row 0 is that class.
            TestSupport.await(() -> rows(rows) == 1);
            clickRow(rows, 0);
            ApplyClassDetailActivity d = Robolectric.buildActivity(ApplyClassDetailActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            TestSupport.await(() -> "状态：报名中".equals(text(d, R.id.tv_status)));
            assertTrue(d.findViewById(R.id.btn_apply_now).isEnabled());
            d.findViewById(R.id.btn_apply_now).performClick();
            TestSupport.await(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
            // Clearing the toast stops the next pass's await from being met by the toast the
            // previous student left.
            ShadowToast.reset();
        }
        // Built after the loop, still logged in as the last student; the queue count on the row
        // reads 2, one per apply.
        ApplyClassListActivity a = Robolectric.buildActivity(ApplyClassListActivity.class).setup().get();
        ListView rows = list(fragment(a).getView());
        TestSupport.await(() -> rows(rows) == 1);
        assertEquals("预约人数：2", text(row(rows, 0), R.id.tv_queuing_num));

        // 星光少年宫 has no lottery: 钢琴启蒙班 (2 of 2 seats) is closed to 王小红.
        TestSupport.pickOrg(app());
        TestSupport.loginStudent("王小红", "13900000002");
        // The detail is opened straight from an intent carrying only the class id, not through the
        // list.
        Intent open = new Intent(app(), ApplyClassDetailActivity.class).putExtra("class_id", "c3");
        ApplyClassDetailActivity d = Robolectric.buildActivity(ApplyClassDetailActivity.class, open).setup().get();
        TestSupport.await(() -> "状态：报名中".equals(text(d, R.id.tv_status)));
        // The button is disabled because every seat of this class is taken and this organisation
        // runs no lottery.
        assertFalse(d.findViewById(R.id.btn_apply_now).isEnabled());
        // The server refuses the same apply on its own: a direct POST for this student and class
        // returns a body containing 名额已满.
        assertTrue(TestSupport.post("/front/clazzApply.do", "siteId", TestSupport.ORG, "studentId", "st2", "clazzId", "c3")
                .contains("名额已满"));
    }

    @Test
    public void applyingNeedsALogIn() {
        // No log-in here, only an organisation, so the apply below must be refused.
        TestSupport.pickOrg(app());
        // As a clazz:// banner opens it: the id only.
        Intent banner = new Intent(app(), ApplyClassDetailActivity.class)
                .putExtra("class_id", "c1").putExtra("class_name", "");
        ApplyClassDetailActivity d = Robolectric.buildActivity(ApplyClassDetailActivity.class, banner).setup().get();
        // The class name extra is empty, so the title shown must come from loading the class by
        // its id.
        TestSupport.await(() -> "素描初级班".equals(text(d, R.id.tv_title)));
        d.findViewById(R.id.btn_apply_now).performClick();
        // The toast is read right after the click with no await, so the log-in check is made on
        // the click itself.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // The pause lets any request that might have gone out reach the backend before the store
        // is checked.
        TestSupport.settle(200);
        // After reset the applies store starts empty, so an empty list shows that no apply was
        // stored.
        assertTrue(TestSupport.backend().store().list("applies").isEmpty());
    }

    @Test
    public void payingFromTheReceiptMyClassesAndTheDetailStaysUnpaid() {
        TestSupport.loginStudent();
        Intent open = new Intent(app(), ApplyClassDetailActivity.class).putExtra("class_id", "c2");
        ApplyClassDetailActivity d = Robolectric.buildActivity(ApplyClassDetailActivity.class, open).setup().get();
        TestSupport.await(() -> "状态：报名中".equals(text(d, R.id.tv_status)));
        d.findViewById(R.id.btn_apply_now).performClick();
        TestSupport.await(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
        // The pay button on the receipt opens the pay-way dialog that payWithAlipay then uses.
        receipt().findViewById(R.id.btn_pay_now).performClick();
        payWithAlipay();

        // From a row of my classes.
        MyClassListActivity my = Robolectric.buildActivity(MyClassListActivity.class).setup().get();
        // This screen is an activity, not a fragment, so its list is found from the window's decor
        // view.
        ListView list = list(my.getWindow().getDecorView());
        // Five rows: the four this student already has, as myClassDetailButtonsOpenTheirScreens
        // counts, plus the apply made above.
        TestSupport.await(() -> rows(list) == 5);
        View row = row(list, 1);
        assertEquals("状态：待缴费", text(row, R.id.tv_status));
        // The toast is cleared so that only a toast from the tap below can meet the await.
        ShadowToast.reset();
        row.findViewById(R.id.tv_pay_now).performClick();
        // Tapping the row's pay button ends in the same pay-failed toast here, without going
        // through the pay-way dialog.
        TestSupport.await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

        // From my class's detail.
        clickRow(list, 1);
        // The detail is built from the intent the row click recorded.
        MyClassDetailActivity detail = Robolectric.buildActivity(MyClassDetailActivity.class,
                shadowOf(my).getNextStartedActivity()).setup().get();
        TestSupport.await(() -> "状态：待缴费".equals(text(detail, R.id.tv_status)));
        // The homework button stays disabled while the class is not yet paid.
        assertFalse(detail.findViewById(R.id.btn_my_homework).isEnabled());
        detail.findViewById(R.id.tv_pay_now).performClick();
        payWithAlipay();

        // The pay service never paid: the order is still to pay.
        JsonObject again = JsonParser.parseString(TestSupport.get("/student/clazzView.do?siteId=" + TestSupport.ORG
                + "&studentId=" + TestSupport.STUDENT_ID + "&applyId=" + TestSupport.backend().store().list("applies").get(0)
                .get("id").getAsString())).getAsJsonObject();
        // The server still reports applyStatus "1" for this apply, the state the screens above
        // showed as 待缴费.
        assertEquals("1", again.get("applyStatus").getAsString());
    }

    @Test
    public void myClassesAreSearchedAndFilteredByStatus() {
        TestSupport.loginStudent();
        // The apply is made with a direct POST rather than through the screens, to give this
        // student one unpaid class.
        TestSupport.post("/front/clazzApply.do", "siteId", TestSupport.ORG, "studentId", TestSupport.STUDENT_ID, "clazzId", "c2");
        MyClassListActivity my = Robolectric.buildActivity(MyClassListActivity.class).setup().get();
        ListView list = list(my.getWindow().getDecorView());
        TestSupport.await(() -> rows(list) == 5);
        // Row 0 shows no pay button; the unpaid row found by the status filter below does.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_pay_now).getVisibility());

        EditText search = (EditText) my.findViewById(R.id.et_search);
        search.setText("素描初级");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("素描初级班", text(row(list, 0), R.id.tv_class_name));
        // An empty search clears the name filter and brings back all 5 rows.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> rows(list) == 5);

        // The click handler is called directly with a null view to open the status dialog.
        my.selectCategory(null);
        ShadowLooper.idleMainLooper();
        // The status dialog is looked up by the literal tag "tag" in the activity's fragment
        // manager.
        DialogFragment statuses = (DialogFragment) my.getSupportFragmentManager().findFragmentByTag("tag");
        ListView options = (ListView) statuses.getView().findViewById(R.id.list_view);
        assertEquals(4, options.getCount()); // 全部 + three statuses
        // Only the class applied to above is unpaid, so the status filter leaves one row.
        clickLabel(options, "待缴费");
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("国画提高班", text(row(list, 0), R.id.tv_class_name));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_pay_now).getVisibility());
    }

    @Test
    public void myClassDetailButtonsOpenTheirScreens() {
        TestSupport.loginStudent();
        MyClassListActivity my = Robolectric.buildActivity(MyClassListActivity.class).setup().get();
        ListView list = list(my.getWindow().getDecorView());
        // Four rows: the classes this student already has before any apply.
        TestSupport.await(() -> rows(list) == 4);
        clickRow(list, 0);
        Intent open = shadowOf(my).getNextStartedActivity();
        // The row click passes the apply id, not a class id, to the detail screen.
        assertEquals("ap-c1-st1", open.getStringExtra("apply_id"));
        MyClassDetailActivity d = Robolectric.buildActivity(MyClassDetailActivity.class, open).setup().get();
        TestSupport.await(() -> "状态：已缴费".equals(text(d, R.id.tv_status)));
        assertEquals("素描初级班", text(d, R.id.tv_title));
        assertEquals("预约号码：YY-MS-101-st1", text(d, R.id.tv_reserve_no));
        // The pay button is hidden because this class is already paid.
        assertEquals(View.GONE, d.findViewById(R.id.tv_pay_now).getVisibility());

        // Each button must start its own screen; the class-scoped screens also receive the class
        // id.
        assertEquals("c1", assertOpens(d, R.id.btn_my_check_in, StudentCheckinDetailActivity.class).getStringExtra("class_id"));
        assertEquals("c1", assertOpens(d, R.id.btn_my_homework, MyHomeworkListActivity.class).getStringExtra("class_id"));
        assertOpens(d, R.id.btn_class_notification, MyNotificationActivity.class);
        assertOpens(d, R.id.btn_teacher_comment, MyCommentListActivity.class);
        // The course-rating screen also gets the class name, which it shows as its title.
        Intent evaluate = assertOpens(d, R.id.btn_course_comment, StudentEvaluateCourseActivity.class);
        assertEquals("c1", evaluate.getStringExtra("class_id"));
        assertEquals("素描初级班", evaluate.getStringExtra("class_name"));
        // The chat screen is reached by a data URI, so its target and title are read from the
        // URI's query, not from extras.
        d.findViewById(R.id.btn_class_communication).performClick();
        Intent chat = shadowOf(d).getNextStartedActivity();
        assertEquals("c1", chat.getData().getQueryParameter("targetId"));
        assertEquals("素描初级班", chat.getData().getQueryParameter("title"));
    }

    @Test
    public void classDetailShowsAClass() {
        TestSupport.loginStudent();
        Intent open = new Intent(app(), ClassDetailActivity.class)
                .putExtra("class_id", "c3").putExtra("class_name", "钢琴启蒙班");
        ClassDetailActivity d = Robolectric.buildActivity(ClassDetailActivity.class, open).setup().get();
        TestSupport.await(() -> "状态：报名中".equals(text(d, R.id.tv_status)));
        // The same class is seen through the shared detail screen, which also shows the apply part
        // to a student.
        assertFalse(d.findViewById(R.id.btn_apply_now).isEnabled()); // full, and 李小明 is in it
        assertEquals("钢琴启蒙班", text(d, R.id.tv_title));
        assertEquals("区域：鼓楼校区", text(d, R.id.tv_organization));
        assertEquals("课表信息：周三、周五 18:30-19:30", text(d, R.id.tv_timetable_info));
        // A student sees the apply section and not the teacher section.
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_apply).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.layout_teacher).getVisibility());

        // The same intent is reused with a teacher logged in; only the session changes.
        TestSupport.loginTeacher();
        ClassDetailActivity t = Robolectric.buildActivity(ClassDetailActivity.class, open).setup().get();
        // The school-year field is awaited because it fills in only once the teacher's view of the
        // class has loaded.
        TestSupport.await(() -> "学年：2017".equals(text(t, R.id.tv_school_year)));
        assertEquals(View.VISIBLE, t.findViewById(R.id.layout_teacher).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.layout_apply).getVisibility());
    }

    // --- helpers ---

    static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static ApplyClassListFragment fragment(FragmentActivity a) {
        // Looked up by tag; the cast gives null if no fragment was added under that tag.
        return (ApplyClassListFragment) a.getSupportFragmentManager().findFragmentByTag("apply_class_list");
    }

    /** Opens a filter tab and taps the entry with this label. */
    private static void pickFilter(ApplyClassListFragment f, int tab, String label) {
        // Opening the tab adds a dialog fragment; the first idle commits it so its list exists,
        // and the second lets the pick's own posted work run before the caller awaits.
        f.getView().findViewById(tab).performClick();
        ShadowLooper.idleMainLooper();
        clickLabel((ListView) dialog(f).getView().findViewById(R.id.list_view), label);
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment dialog(Fragment f) {
        List<Fragment> all = f.getChildFragmentManager().getFragments();
        // The child fragments are scanned from last to first, so the dialog added most recently
        // wins when older ones are still in the list; only added ones count.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) instanceof DialogFragment && all.get(i).isAdded()) return (DialogFragment) all.get(i);
        }
        // Thrown when the tab opened no dialog, so the test fails with a clear reason.
        throw new AssertionError("no dialog");
    }

    /** The apply receipt (the latest dialog's content). */
    private static View receipt() {
        Dialog dlg = ShadowDialog.getLatestDialog();
        View v = dlg.getWindow().getDecorView().findViewById(R.id.tv_apply_number);
        // Fails with "no receipt" when the latest dialog is a different one, for example the
        // pay-way list.
        assertTrue("no receipt", v != null);
        // The whole decor view is returned so the caller can read every receipt field and the pay
        // button from it.
        return dlg.getWindow().getDecorView();
    }

    /** Picks 支付宝 in the pay-way dialog; the pay SDK stand-in never pays. */
    private static void payWithAlipay() {
        // Cleared first so that only a toast coming from this pay attempt can meet the await.
        ShadowToast.reset();
        Dialog ways = ShadowDialog.getLatestDialog();
        ListView l = (ListView) ways.getWindow().getDecorView().findViewById(R.id.list_view);
        clickLabel(l, "支付宝");
        TestSupport.await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent assertOpens(Activity a, int button, Class<?> target) {
        a.findViewById(button).performClick();
        // Robolectric records the start instead of launching it; taking the next started intent
        // also removes it, so each call sees the one its own click made.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(target.getName(), i.getComponent().getClassName());
        return i;
    }

    static PullToRefreshListView ptr(View root) {
        // The refresh list wraps an inner ListView, which list() reaches through
        // getRefreshableView.
        return (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
    }

    static ListView list(View root) {
        return ptr(root).getRefreshableView();
    }

    static int rows(ListView l) {
        // getCount includes header and footer views, so both are subtracted: a count of 4 with one
        // header and one footer gives 2 data rows.
        return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    static View row(ListView l, int i) {
        // A fresh view is made through the adapter at the row's position past the headers; it is
        // not the view on screen, but its text and click listeners come from the same adapter
        // code.
        return l.getAdapter().getView(l.getHeaderViewsCount() + i, null, l);
    }

    static void clickRow(ListView l, int i) {
        // Both the position and the id passed to the click are the adapter position, header offset
        // included.
        int p = l.getHeaderViewsCount() + i;
        l.performItemClick(row(l, i), p, p);
    }

    static void clickLabel(ListView l, String label) {
        // Positions run from 0 over getCount, headers included, and the match's own position is
        // passed to the click.
        for (int i = 0; i < l.getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            if (v instanceof TextView ? label.equals(((TextView) v).getText().toString())
                    : hasText(v, label)) {
                l.performItemClick(v, i, i);
                return;
            }
        }
        // Thrown when no entry carries the label, which also catches option lists that have not
        // loaded yet.
        throw new AssertionError("no row " + label);
    }

    private static boolean hasText(View v, String label) {
        // Depth-first: a TextView is compared with the label, a ViewGroup passes the search on to
        // each child, and any other view never matches.
        if (v instanceof TextView) return label.equals(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException when the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
