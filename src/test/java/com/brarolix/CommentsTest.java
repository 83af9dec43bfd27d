/*
 * Robolectric tests for comments: a teacher finds a class, sees a per-student summary, picks
 * students, then opens, writes, edits and deletes comments, while a student reads the comments
 * about them and rates a class. Each test starts from reset, whose Backend is kept in a field so
 * tests can read its store, change its page size or swap one endpoint's handler. Screens are
 * started from intents built by classIntent and start, and list contents are read as adapter items
 * of the expected entity type rather than through row views. Operation mode 100 is used to create
 * a comment and 101 to edit one, and the screens pass the same values in their intents.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brarolix.entity.MyClass;
import com.brarolix.entity.MyComment;
import com.brarolix.entity.SimpleStudent;
import com.brarolix.entity.TeacherComment;
import com.brarolix.fragment.DialogFilterFragment;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.CommentApi;
import backend.Store;

/** Issue 9: teachers' comments on students, the students' view of them, and the students' course ratings. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Set in setUp for every test; refusedEditKeepsTheComment changes one of its handlers and puts
     * them back afterwards.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // reset returns the backend, so the store read by later assertions is the one the screens
        // talk to.
        backend = TestSupport.reset();
    }

    // Job 1: a teacher picks a class for comments, by search and a filter.
    @Test
    public void teacherPicksClassBySearchAndArea() {
        TestSupport.loginTeacher();
        TeacherCommentClassListActivity a = Robolectric.buildActivity(TeacherCommentClassListActivity.class).setup().get();
        ListView list = listOf(a);
        TestSupport.await(() -> rows(list, MyClass.class).size() == 5);   // c1, c2, c4, c5, c6 of teacher t1

        EditText search = a.findViewById(R.id.et_search);
        search.setText("素描");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> rows(list, MyClass.class).size() == 3);   // 素描初级班, 素描中级班, 儿童画秋季班 (素描)

        TestSupport.settle(300);                                           // the filter lists
        a.findViewById(R.id.layout_filter_area).performClick();
        // The tab click adds the filter dialog in a transaction; executing pending transactions
        // now creates it before filterDialog looks for it.
        a.getSupportFragmentManager().executePendingTransactions();
        ListView areas = filterDialog(a).getView().findViewById(R.id.list_view);
        assertEquals(3, areas.getCount());                                 // 全部, 鼓楼校区, 玄武校区
        // Position 2 is the third entry in the list given above.
        areas.performItemClick(null, 2, 2);
        TestSupport.await(() -> rows(list, MyClass.class).size() == 1);   // the 素描 class in 玄武校区
        assertEquals("儿童画秋季班", rows(list, MyClass.class).get(0).name);
        assertEquals("玄武校区", ((TextView) a.findViewById(R.id.tv_area)).getText().toString());

        // Clearing the search keeps the area filter, so 3 rows remain rather than all 5.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> rows(list, MyClass.class).size() == 3);   // c2, c4, c6
        // The first row is read before the click so the started intent can be checked against its
        // id and name.
        MyClass first = rows(list, MyClass.class).get(0);
        // click() offsets past the header views, so row 0 is the first data row.
        click(list, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TeacherCommentListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first.id, next.getStringExtra("class_id"));
        assertEquals(first.name, next.getStringExtra("class_name"));
    }

    // Job 2: the class's summary per student, and picking students for a new comment.
    @Test
    public void summaryAndPickingStudents() {
        TestSupport.loginTeacher();
        // The summary screen is opened for one class with its id and name.
        TeacherCommentListActivity a = start(TeacherCommentListActivity.class, classIntent("c1", "素描初级班"));
        ListView list = listOf(a);
        TestSupport.await(() -> rows(list, TeacherComment.class).size() == 2);
        assertEquals("共2名学生，点击即可查看该生点评详情", text(a, R.id.tv_total_hint));
        // Rows are taken as TeacherComment items, one per student of the class.
        TeacherComment st1 = rows(list, TeacherComment.class).get(0);
        assertEquals("李小明", st1.studentName);
        assertEquals("2", st1.commentNum);
        assertEquals("静物写生进步明显。", st1.content);                   // the latest one
        assertEquals("0", rows(list, TeacherComment.class).get(1).commentNum);

        // The handler is called directly with a null view, as a button tap would call it.
        a.gotoCreateComment(null);
        // start() gives the recorded intent the picker's class, then builds the screen from it.
        SelectStudentActivity pick = start(SelectStudentActivity.class, shadowOf(a).getNextStartedActivity());
        ListView students = pick.findViewById(R.id.list_view);
        // This list has no pull-to-refresh wrapper, so getCount is the student count here.
        TestSupport.await(() -> students.getCount() == 2);
        // Edit mode shows the select-all and create controls.
        pick.findViewById(R.id.btn_edit).performClick();
        assertEquals(View.VISIBLE, pick.findViewById(R.id.layout_edit).getVisibility());
        // Select-all marks both students, then an item tap in edit mode toggles one back off: 2
        // selected, then 1.
        pick.findViewById(R.id.btn_select_all).performClick();
        assertEquals("已选2个对象", text(pick, R.id.tv_title));
        students.performItemClick(null, 0, 0);                             // toggles 李小明 off again
        assertEquals("已选1个对象", text(pick, R.id.tv_title));
        pick.findViewById(R.id.btn_create).performClick();
        Intent next = shadowOf(pick).getNextStartedActivity();
        assertEquals(TeacherCommentDetailActivity.class.getName(), next.getComponent().getClassName());
        // Mode 100 marks the detail screen as creating a comment.
        assertEquals(100, next.getIntExtra("operation_mode", 0));
        assertEquals("c1", next.getStringExtra("class_id"));
        // Only the student still selected is passed, as a parcelable list.
        ArrayList<SimpleStudent> picked = next.getParcelableArrayListExtra("selected_student");
        assertEquals(1, picked.size());
        assertEquals("st2", picked.get(0).studentId);
    }

    // Job 3: all comments on one student, and opening one.
    @Test
    public void studentsCommentsAndOpeningOne() {
        TestSupport.loginTeacher();
        // The class name is left null; the student id and name decide whose comments are listed.
        Intent in = classIntent("c1", null).putExtra("student_id", "st1").putExtra("student_name", "李小明");
        TeacherCommentSingleActivity a = start(TeacherCommentSingleActivity.class, in);
        ListView list = a.findViewById(R.id.list_view);
        TestSupport.await(() -> list.getCount() == 2);
        assertEquals("共2条评论，点击即可查看评论详情", text(a, R.id.tv_total_comment));
        assertEquals("李小明", text(a, R.id.tv_title));

        list.performItemClick(null, 0, 0);                                 // newest first: cm3
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(101, next.getIntExtra("operation_mode", 0));
        assertEquals("cm3", next.getStringExtra("comment_id"));
        TeacherCommentDetailActivity d = start(TeacherCommentDetailActivity.class, next);
        // The detail loads the comment by id, so fields are read only once the target name has
        // appeared.
        TestSupport.await(() -> text(d, R.id.tv_target).equals("李小明"));
        assertEquals("静物写生进步明显。", ((EditText) d.findViewById(R.id.et_comment_content)).getText().toString());
        // A zero delta makes the rating compare exactly.
        assertEquals(5f, ((RatingBar) d.findViewById(R.id.rb_point_value)).getRating(), 0f);
        assertEquals("2017-03-18 11:00", text(d, R.id.tv_date));
        // editing, not creating: only the modify/delete buttons show
        assertEquals(View.GONE, d.findViewById(R.id.layout_create).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_edit).getVisibility());
    }

    // Job 4: writing a comment for a picked student; it shows in the summary.
    @Test
    public void writingCommentForPickedStudent() {
        TestSupport.loginTeacher();
        // With go_to_where set to 100, a single tap outside edit mode goes straight to writing a
        // comment.
        SelectStudentActivity pick = start(SelectStudentActivity.class, classIntent("c1", "素描初级班").putExtra("go_to_where", 100));
        ListView students = pick.findViewById(R.id.list_view);
        TestSupport.await(() -> students.getCount() == 2);
        students.performItemClick(null, 1, 1);                             // one tap: 王小红 alone
        // The picker finishes itself once it has started the detail screen.
        assertTrue(pick.isFinishing());
        TeacherCommentDetailActivity d = start(TeacherCommentDetailActivity.class, shadowOf(pick).getNextStartedActivity());
        assertEquals("王小红", text(d, R.id.tv_target));
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_create).getVisibility());

        ((RatingBar) d.findViewById(R.id.rb_point_value)).setRating(4);
        ((EditText) d.findViewById(R.id.et_comment_content)).setText("色彩感觉好");
        // Creating finishes the detail screen with RESULT_OK, so a screen that started it can
        // reload.
        d.findViewById(R.id.btn_create).performClick();
        TestSupport.await(d::isFinishing);
        assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());

        // A fresh summary is loaded so the new comment's count, text, points and the logged-in
        // teacher as author come back from the backend.
        TeacherCommentListActivity summary = start(TeacherCommentListActivity.class, classIntent("c1", "素描初级班"));
        ListView list = listOf(summary);
        TestSupport.await(() -> rows(list, TeacherComment.class).size() == 2);
        TeacherComment st2 = rows(list, TeacherComment.class).get(1);
        assertEquals("1", st2.commentNum);
        assertEquals("色彩感觉好", st2.content);
        assertEquals(4, st2.point);
        assertEquals("张明", st2.author);
    }

    // Rules of writing: no student picked, empty text.
    @Test
    public void creatingNeedsStudentsAndText() {
        TestSupport.loginTeacher();
        // An empty selection list, not a missing one, is what this case sends.
        Intent none = classIntent("c1", null).putExtra("operation_mode", 100)
                .putParcelableArrayListExtra("selected_student", new ArrayList<SimpleStudent>());
        TeacherCommentDetailActivity d = start(TeacherCommentDetailActivity.class, none);
        ((RatingBar) d.findViewById(R.id.rb_point_value)).setRating(3);
        ((EditText) d.findViewById(R.id.et_comment_content)).setText("好");
        // Called directly with a null view; with no one picked it must refuse before sending
        // anything.
        d.createComment(null);
        TestSupport.await(() -> "请选择点评对象".equals(ShadowToast.getTextOfLatestToast()));
        // The refused create leaves the screen open.
        assertFalse(d.isFinishing());

        SimpleStudent st = new SimpleStudent();
        st.studentId = "st2";
        st.studentName = "王小红";
        ArrayList<SimpleStudent> one = new ArrayList<>();
        one.add(st);
        TeacherCommentDetailActivity d2 = start(TeacherCommentDetailActivity.class,
                classIntent("c1", null).putExtra("operation_mode", 100).putParcelableArrayListExtra("selected_student", one));
        ((RatingBar) d2.findViewById(R.id.rb_point_value)).setRating(3);
        d2.createComment(null);
        TestSupport.await(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d2.isFinishing());
        // The store still holds only the comments it started with, so neither refused create wrote
        // anything.
        assertEquals(3, backend.store().list("comments").size());
    }

    // Job 4: editing and deleting a comment; the student's list follows.
    @Test
    public void editingAndDeletingComment() {
        TestSupport.loginTeacher();
        // Mode 101 with a comment id opens an existing comment for editing; the same intent is
        // reused twice below.
        Intent edit = classIntent("c1", null).putExtra("operation_mode", 101).putExtra("comment_id", "cm1");
        TeacherCommentDetailActivity d = start(TeacherCommentDetailActivity.class, edit);
        EditText content = d.findViewById(R.id.et_comment_content);
        // The new values are set only after the stored text has loaded, so the load cannot replace
        // them.
        TestSupport.await(() -> content.getText().toString().equals("线条练习认真，明暗还需加强。"));
        ((RatingBar) d.findViewById(R.id.rb_point_value)).setRating(2);
        content.setText("明暗仍需加强");
        d.findViewById(R.id.btn_edit).performClick();
        TestSupport.await(d::isFinishing);
        assertEquals("更新成功！", ShadowToast.getTextOfLatestToast());
        // Store.s reads a field as a string, so the rating set to 2 is stored as "2".
        JsonObject cm1 = backend.store().find("comments", "cm1");
        assertEquals("明暗仍需加强", Store.s(cm1, "content"));
        assertEquals("2", Store.s(cm1, "point"));

        // Reopening cm1 checks that the edited comment is still there and loads before it is
        // deleted.
        TeacherCommentDetailActivity d2 = start(TeacherCommentDetailActivity.class, edit);
        TestSupport.await(() -> text(d2, R.id.tv_target).equals("李小明"));
        d2.findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks for confirmation; only the positive button goes on to delete.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(d2::isFinishing);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());

        Intent single = classIntent("c1", null).putExtra("student_id", "st1").putExtra("student_name", "李小明");
        TeacherCommentSingleActivity s = start(TeacherCommentSingleActivity.class, single);
        // This student had two comments; after the delete the count line starts with "共1条".
        TestSupport.await(() -> text(s, R.id.tv_total_comment).startsWith("共1条"));
    }

    // Job 4: an edit the server refuses without a message is not taken for done.
    @Test
    public void refusedEditKeepsTheComment() {
        TestSupport.loginTeacher();
        // The edit endpoint now answers only result false, with no message, to check how the
        // screen treats a bare refusal.
        backend.on("/teacher/stuCommentEdit.do", req -> Store.obj("result", false));
        try {
            Intent edit = classIntent("c1", null).putExtra("operation_mode", 101).putExtra("comment_id", "cm1");
            TeacherCommentDetailActivity d = start(TeacherCommentDetailActivity.class, edit);
            EditText content = d.findViewById(R.id.et_comment_content);
            // Any loaded text means the comment has arrived before it is edited.
            TestSupport.await(() -> content.getText().length() > 0);
            content.setText("明暗仍需加强");
            d.findViewById(R.id.btn_edit).performClick();
            // Waiting for any toast first, then comparing it, gives a clearer failure than
            // awaiting the expected text.
            TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("更新失败！", ShadowToast.getTextOfLatestToast());
            assertFalse(d.isFinishing());
        } finally {
            // Registering the comment handlers again replaces the override, even when an assertion
            // above failed.
            new CommentApi().register(backend);
        }
    }

    // Job 5: a student reads the comments about them, page by page.
    @Test
    public void studentReadsCommentsPaged() {
        TestSupport.loginStudent();
        // Two items per page: the first load shows 2, a pull-up adds the third and last, and a
        // pull-down goes back to the first page.
        backend.pageSize(2);
        MyCommentListActivity a = Robolectric.buildActivity(MyCommentListActivity.class).setup().get();
        ListView list = listOf(a);
        TestSupport.await(() -> rows(list, MyComment.class).size() == 2);
        // Comments come newest first, so item 0 is the latest one.
        MyComment newest = rows(list, MyComment.class).get(0);
        assertEquals("钢琴启蒙班", newest.className);
        assertEquals("刘洋", newest.author);

        PullToRefreshListView ptr = a.findViewById(R.id.pull_refresh_list);
        a.onPullUpToRefresh(ptr);
        TestSupport.await(() -> rows(list, MyComment.class).size() == 3);
        // Item 2, last on the second page, is the oldest comment.
        assertEquals("线条练习认真，明暗还需加强。", rows(list, MyComment.class).get(2).content);
        a.onPullDownToRefresh(ptr);
        TestSupport.await(() -> rows(list, MyComment.class).size() == 2);
    }

    // Job 6: a student rates a class; the rating shows again, and a second one replaces it.
    @Test
    public void studentRatesClassTwice() {
        TestSupport.loginStudent();
        StudentEvaluateCourseActivity a = start(StudentEvaluateCourseActivity.class, classIntent("c1", "素描初级班"));
        // With no earlier rating the screen says so in a toast while the form stays empty.
        TestSupport.await(() -> "尚未评价该课程".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("素描初级班", text(a, R.id.tv_course_name));
        ((RatingBar) a.findViewById(R.id.rb_point_value)).setRating(5);
        ((EditText) a.findViewById(R.id.et_comment_content)).setText("老师讲得很清楚");
        a.findViewById(R.id.btn_commit).performClick();
        TestSupport.await(a::isFinishing);
        assertEquals("评价成功！", ShadowToast.getTextOfLatestToast());

        // Reopening the same class loads the saved rating, so its text and stars are awaited
        // before changing them.
        StudentEvaluateCourseActivity again = start(StudentEvaluateCourseActivity.class, classIntent("c1", "素描初级班"));
        EditText content = again.findViewById(R.id.et_comment_content);
        TestSupport.await(() -> content.getText().toString().equals("老师讲得很清楚"));
        RatingBar stars = again.findViewById(R.id.rb_point_value);
        assertEquals(5f, stars.getRating(), 0f);
        stars.setRating(3);
        content.setText("进度有点快");
        // commit is called directly with a null view, as the button would call it.
        again.commit(null);
        TestSupport.await(again::isFinishing);
        // Still one evaluation in the store: the second commit replaced the first rather than
        // adding a new one.
        assertEquals(1, backend.store().list("courseEvaluations").size());
        assertEquals("进度有点快", Store.s(backend.store().list("courseEvaluations").get(0), "content"));
        // Points are stored as strings, so the new rating of 3 reads back as "3".
        assertEquals("3", Store.s(backend.store().list("courseEvaluations").get(0), "point"));
    }

    private static Intent classIntent(String classId, String className) {
        // A null class name is still put as an extra; the screens that take it here load their
        // titles from other data.
        return new Intent().putExtra("class_id", classId).putExtra("class_name", className);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass points the intent at the screen being built, so intents recorded from other
        // screens can be reused as they are.
        return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type))
                .setup().get();
    }

    private static ListView listOf(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The data rows of a list (its header and footer left out). */
    private static <T> List<T> rows(ListView list, Class<T> type) {
        // Items are kept only when they are instances of type, so indices in the result count data
        // items alone.
        List<T> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (type.isInstance(o)) out.add(type.cast(o));
        }
        return out;
    }

    private static void click(ListView list, int row) {
        // The header offset keeps row 0 on the first data row; a null view is passed since only
        // position and id are used here.
        int pos = list.getHeaderViewsCount() + row;
        list.performItemClick(null, pos, pos);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static DialogFilterFragment<?> filterDialog(FragmentActivity a) {
        List<Fragment> all = a.getSupportFragmentManager().getFragments();
        // getFragments can be null when nothing was added, so an empty list is used instead; the
        // first DialogFilterFragment found is returned, or null if none.
        for (Fragment f : all == null ? new ArrayList<Fragment>() : all) {
            if (f instanceof DialogFilterFragment) return (DialogFilterFragment<?>) f;
        }
        return null;
    }
}
