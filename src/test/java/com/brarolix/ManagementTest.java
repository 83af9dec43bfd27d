/*
 * Drives the class-management list and a class's detail screen under Robolectric against the test
 * backend, starting each test from TestSupport.reset(). Each test logs in a role, builds the
 * activity, then polls with TestSupport.await until the asynchronously loaded rows appear, because
 * setup() returns before the data does. Paging is driven by calling the list fragment's
 * onPullUpToRefresh directly, with the fragment found by its tag. The row and click helpers come
 * from CheckinTest.
 */
package com.brarolix;

import static com.brarolix.CheckinTest.click;
import static com.brarolix.CheckinTest.clickRow;
import static com.brarolix.CheckinTest.list;
import static com.brarolix.CheckinTest.pick;
import static com.brarolix.CheckinTest.ptr;
import static com.brarolix.CheckinTest.row;
import static com.brarolix.CheckinTest.rows;
import static com.brarolix.CheckinTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brarolix.entity.MyClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, job 1: the classes a teacher or dean manages, and a class's detail with its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ManagementTest {

    @Before
    public void setUp() {
        // Runs before every test, so each count asserted below starts from the same data and the
        // same logged-out state.
        TestSupport.reset();
    }

    @Test
    public void theRolePicksTheManagedClasses() {
        TestSupport.loginTeacher();
        ManagementClassListActivity t = Robolectric.buildActivity(ManagementClassListActivity.class).setup().get();
        assertEquals("培训管理", text(t, R.id.tv_title));
        // The same activity class serves both roles: the login decides the set, 5 classes for the
        // teacher here and 6 for the dean below.
        TestSupport.await(() -> rows(list(t)) == 5); // the classes 张明 teaches

        TestSupport.loginDean();
        ManagementClassListActivity d = Robolectric.buildActivity(ManagementClassListActivity.class).setup().get();
        TestSupport.await(() -> rows(list(d)) == 6); // every class of the site
    }

    /** 缴费人数 counts the students whose application is paid: an application still to pay does not count. */
    @Test
    public void thePaidCountLeavesOutApplicationsToPay() {
        // The application is created without paying, so it must not move the paid counts asserted
        // below: row 0 stays at 2 and row 1 at 1.
        TestSupport.post("/front/clazzApply.do", "siteId", TestSupport.ORG, "studentId", TestSupport.STUDENT_ID, "clazzId", "c2");
        TestSupport.loginTeacher();
        ManagementClassListActivity t = Robolectric.buildActivity(ManagementClassListActivity.class).setup().get();
        TestSupport.await(() -> rows(list(t)) == 5);
        assertEquals("素描初级班", text(row(list(t), 0), R.id.tv_class_name));
        assertEquals("缴费人数：2", text(row(list(t), 0), R.id.tv_pay_number));
        assertEquals("国画提高班", text(row(list(t), 1), R.id.tv_class_name));
        assertEquals("缴费人数：1", text(row(list(t), 1), R.id.tv_pay_number));
    }

    @Test
    public void searchFilterPageAndOpenAClass() {
        TestSupport.loginTeacher();
        // With a page size of 2, the first load shows 2 of the teacher's 5 classes and each
        // pull-up adds up to 2 more: 2, then 4.
        TestSupport.backend().pageSize(2);
        ManagementClassListActivity a = Robolectric.buildActivity(ManagementClassListActivity.class).setup().get();
        ListView list = list(a);
        TestSupport.await(() -> rows(list) == 2);
        fragment(a).onPullUpToRefresh(ptr(a));
        TestSupport.await(() -> rows(list) == 4);

        EditText search = (EditText) a.findViewById(R.id.et_search);
        search.setText("素描"); // two by name, one by specialty
        // The IME search action starts a fresh query from the first page. The three matches arrive
        // 2 on the first page and the third after one pull-up.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> rows(list) == 2 && "素描初级班".equals(text(row(list, 0), R.id.tv_class_name)));
        fragment(a).onPullUpToRefresh(ptr(a));
        TestSupport.await(() -> rows(list) == 3);

        a.findViewById(R.id.layout_filter_time_slot).performClick();
        // The time-slot dialog is a child fragment of the list fragment, so it is looked up
        // through that fragment's child manager.
        pick(fragment(a).getChildFragmentManager(), "周日");
        TestSupport.await(() -> rows(list) == 1);
        assertEquals("儿童画秋季班", text(row(list, 0), R.id.tv_class_name));
        assertEquals("周日", text(a, R.id.tv_time_slot));

        clickRow(list, 0);
        // The row click only queues the detail intent, and its class_id is the tapped class's id.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("c6", next.getStringExtra("class_id"));
        ManagementClassDetailActivity detail = Robolectric.buildActivity(ManagementClassDetailActivity.class, next)
                .setup().get();
        // The organisation line is the last thing to appear, so once it shows, the other fields
        // are asserted without waiting.
        TestSupport.await(() -> "区域：玄武校区".equals(text(detail, R.id.tv_organization)));
        assertEquals("儿童画秋季班", text(detail, R.id.tv_title));
        assertEquals("状态：已结课", text(detail, R.id.tv_status));
        assertEquals("已报人数：1", text(detail, R.id.tv_apply_count));
    }

    @Test
    public void theDetailButtonsOpenTheirScreens() {
        TestSupport.loginTeacher();
        // Only the two extras are set, and assertOpens checks that each button forwards both of
        // them.
        Intent in = new Intent(Intent.ACTION_MAIN).putExtra("class_id", "c1").putExtra("class_name", "素描初级班");
        ManagementClassDetailActivity a = Robolectric.buildActivity(ManagementClassDetailActivity.class, in).setup().get();
        TestSupport.await(() -> "班级代码：MS-101".equals(text(a, R.id.tv_class_no)));

        assertOpens(a, "点到", TeacherCheckinActivity.class);
        assertOpens(a, "名单", StudentRollActivity.class);
        assertOpens(a, "公告", ClassNotificationActivity.class);
        assertOpens(a, "点评", TeacherCommentListActivity.class);
        // Homework gets a serialized MyClass instead of the two id strings, so it is checked apart
        // from assertOpens.
        click(a, "作业");
        Intent hw = shadowOf(a).getNextStartedActivity();
        assertEquals(TeacherManageHomeworkActivity.class.getName(), hw.getComponent().getClassName());
        assertEquals("c1", ((MyClass) hw.getSerializableExtra("my_class")).id);
        click(a, "交流");
        Intent chat = shadowOf(a).getNextStartedActivity();
        // Chat gets a URI whose query names the class as targetId, not a component.
        assertTrue(chat.getData().toString().contains("targetId=c1"));
        click(a, "资料");
        // This button starts nothing and only shows the toast.
        assertEquals("敬请期待，谢谢！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * getNextStartedActivity pops the queue, so each call sees only the intent that this click
     * started.
     */
    private static void assertOpens(ManagementClassDetailActivity a, String button, Class<?> screen) {
        click(a, button);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals("c1", i.getStringExtra("class_id"));
        assertEquals("素描初级班", i.getStringExtra("class_name"));
    }

    /**
     * findFragmentByTag returns null if the fragment was added under any other tag, and the cast
     * then passes null on.
     */
    private static com.brarolix.fragment.ManagementClassListFragment fragment(ManagementClassListActivity a) {
        return (com.brarolix.fragment.ManagementClassListFragment)
                a.getSupportFragmentManager().findFragmentByTag("management_class_list");
    }
}
