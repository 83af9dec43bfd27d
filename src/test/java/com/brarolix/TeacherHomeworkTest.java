/*
 * Tests the teacher's homework screens under Robolectric against a test backend whose records are
 * read back through TestSupport.backend().store(). Each test starts from a reset, an emptied album
 * and a teacher login. Screens are chained by building the next activity from the intent the
 * previous one started, since Robolectric only records started intents and does not launch them.
 * Results are checked both in the views and in the stored "works" and "pxfiles" records. The
 * grading test ends by logging in as a student to see the grade from the other side.
 */
package com.brarolix;

import static com.brarolix.CheckinTest.click;
import static com.brarolix.CheckinTest.clickRow;
import static com.brarolix.CheckinTest.list;
import static com.brarolix.CheckinTest.pick;
import static com.brarolix.CheckinTest.row;
import static com.brarolix.CheckinTest.rows;
import static com.brarolix.CheckinTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.brarolix.entity.MyClass;
import com.brarolix.entity.THomework;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Store;

/** Issue 8, jobs 4-8: the teacher's homework classes, setting, listing, editing, deleting and grading homework. */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeworkTest {

    /**
     * Reset runs before the teacher login, and the album's pictures are cleared before its
     * provider is registered under the media store authority, so album picks and photos in one
     * test never see another test's pictures.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        HomeworkTest.Album.PICTURES.clear();
        Robolectric.setupContentProvider(HomeworkTest.Album.class, MediaStore.AUTHORITY);
        TestSupport.loginTeacher();
    }

    /**
     * Five classes narrow to two with the time-slot filter set to 周日, then to one with the search
     * text 国画. That last row is the class with id c2, whose menu is titled 国画提高班.
     */
    @Test
    public void aClassIsFoundBySearchAndFiltersAndOpensItsHomeworkMenu() {
        TeacherHomeworkClassListActivity a = Robolectric.buildActivity(TeacherHomeworkClassListActivity.class).setup().get();
        ListView l = list(a);
        TestSupport.await(() -> rows(l) == 5);
        TestSupport.settle(200); // the filter lists
        a.findViewById(R.id.layout_filter_time_slot).performClick();
        // The time-slot filter dialog is shown on the activity's support fragment manager, where
        // pick finds it.
        pick(a.getSupportFragmentManager(), "周日");
        TestSupport.await(() -> rows(l) == 2);
        EditText search = a.findViewById(R.id.et_search);
        search.setText("国画");
        // The search runs on the IME search action, not on each change of the text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> rows(l) == 1);

        clickRow(l, 0);
        // The menu is built from the intent the class list recorded when its row was tapped.
        TeacherManageHomeworkActivity menu = Robolectric.buildActivity(TeacherManageHomeworkActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("国画提高班", text(menu, R.id.tv_title));
        click(menu, "布置作业");
        Intent add = shadowOf(menu).getNextStartedActivity();
        assertEquals(TeacherAddHomeworkActivity.class.getName(), add.getComponent().getClassName());
        // The class travels to the add screen as a Serializable MyClass under "my_class".
        assertEquals("c2", ((MyClass) add.getSerializableExtra("my_class")).id);

        // the older class list, which nothing starts, works as well
        TeacherHomeworkClassListActivityOld old = Robolectric.buildActivity(TeacherHomeworkClassListActivityOld.class)
                .setup().get();
        // The older list loads the same five classes and opens the same menu activity.
        TestSupport.await(() -> rows(list(old)) == 5);
        clickRow(list(old), 0);
        assertEquals(TeacherManageHomeworkActivity.class.getName(),
                shadowOf(old).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeworkIsSetWithTextAndPictures() throws Exception {
        TeacherAddHomeworkActivity a = Robolectric.buildActivity(TeacherAddHomeworkActivity.class,
                new Intent().putExtra("my_class", myClass("c1"))).setup().get();
        ((EditText) a.findViewById(R.id.et_homework_title)).setText("色彩写生");
        ((EditText) a.findViewById(R.id.et_homework_content)).setText("画一幅风景。");
        // One photo must show in the grid before "布置" is tapped, so that the homework is sent with
        // a picture.
        HomeworkTest.takePhoto(a, 0x33AA55);
        TestSupport.await(() -> ((GridView) a.findViewById(R.id.grid_view)).getCount() == 1);
        click(a, "布置");
        TestSupport.await(a::isFinishing);

        // The add screen finishes and starts the detail of the new homework, which shows the
        // entered title and text and "0/2" in the corrected count.
        TeacherHomeworkDetailActivity d = Robolectric.buildActivity(TeacherHomeworkDetailActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        GridView grid = d.findViewById(R.id.grid_view);
        TestSupport.await(() -> grid.getCount() == 1 && text(d, R.id.tv_title).equals("色彩写生"));
        assertEquals("画一幅风景。", text(d, R.id.tv_homework_text_content));
        assertEquals("0/2", text(d, R.id.tv_correct_number));
        // The picture's address must be one the test backend serves, so it was uploaded and not
        // kept local.
        assertTrue(HomeworkTest.served(grid.getAdapter().getItem(0).toString()));
    }

    @Test
    public void historyShowsCountsAndDeletesHomework() {
        // Class c1 has two homeworks. Row 0 is w1 (静物素描练习) and row 1 is 线条练习.
        TeacherHistoryHomeworkActivity h = history();
        ListView l = list(h);
        assertEquals("线条练习", text(row(l, 1), R.id.tv_homework_title));
        assertEquals("上交：1/2", text(row(l, 1), R.id.tv_hand_in_number));
        assertEquals("批改：0/2", text(row(l, 1), R.id.tv_correct_number));

        row(l, 0).findViewById(R.id.tv_delete).performClick();
        // Deleting only goes ahead on the dialog's positive button; afterwards one row is left and
        // the w1 record is gone from the store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> rows(l) == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.backend().store().find("works", "w1"));
    }

    @Test
    public void detailEditsTextAndPicturesThenDeletesAndLeadsToGrading() throws Exception {
        TeacherHistoryHomeworkActivity h = history();
        TeacherHomeworkDetailActivity d = openDetail(h);
        click(d, "编辑");
        GridView grid = d.findViewById(R.id.grid_view);
        // In edit mode the delete icon of a picture already on the server removes it after
        // confirmation, which empties the grid.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_delete).performClick(); // on the server
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> grid.getCount() == 0);
        ((EditText) d.findViewById(R.id.tv_homework_text_content)).setText("改为画两组静物。");
        click(d, "修改");
        // One album picture is added in place of the deleted one; on submit, w1's remark holds the
        // new text and exactly one pxfiles row points at w1.
        HomeworkTest.pickFromAlbum(d, 1);
        TestSupport.await(() -> grid.getCount() == 1);
        click(d, "提交");
        TestSupport.await(d::isFinishing);
        JsonObject w1 = TestSupport.backend().store().find("works", "w1");
        assertEquals("改为画两组静物。", Store.s(w1, "remark"));
        List<JsonObject> files = TestSupport.backend().store().where("pxfiles", "bspId", "w1");
        assertEquals(1, files.size());
        assertTrue(HomeworkTest.served(Store.s(files.get(0), "filePath")));

        // A fresh detail in its "管理" mode leads to student selection for grading.
        TeacherHomeworkDetailActivity manage = openDetail(h);
        click(manage, "管理");
        click(manage, "批改作业");
        Intent grading = shadowOf(manage).getNextStartedActivity();
        assertEquals(TeacherHomeworkSelectStudentActivity.class.getName(), grading.getComponent().getClassName());

        TeacherHomeworkDetailActivity again = openDetail(h);
        click(again, "编辑");
        click(again, "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(again::isFinishing);
        // Robolectric does not hand results back by itself, so the deleted detail's result code
        // and intent are passed to the history, which then lists one row.
        shadowOf(h).receiveResult(shadowOf(h).getNextStartedActivityForResult().intent, shadowOf(again).getResultCode(),
                shadowOf(again).getResultIntent());
        assertEquals(1, rows(list(h)));
        assertNull(TestSupport.backend().store().find("works", "w1"));
    }

    @Test
    public void aGradeWithStarsAndACommentReachesTheStudent() {
        // Only id and title are set on the homework, which is enough for the selection screen to
        // load the one student who handed it in.
        THomework w2 = new THomework();
        w2.id = "w2";
        w2.title = "线条练习";
        Intent in = new Intent().putExtra("homework", w2).putExtra("my_class", myClass("c1"));
        TeacherHomeworkSelectStudentActivity s = Robolectric.buildActivity(TeacherHomeworkSelectStudentActivity.class, in)
                .setup().get();
        ListView l = s.findViewById(R.id.list_view);
        TestSupport.await(() -> l.getCount() == 1);
        assertEquals("李小明", text(l.getAdapter().getView(0, null, l), R.id.tv_student_name));
        l.performItemClick(null, 0, 0);

        TeacherCorrectHomeworkDetailActivity answer = Robolectric.buildActivity(TeacherCorrectHomeworkDetailActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get();
        TestSupport.await(() -> text(answer, R.id.tv_re_homework_text_content).equals("已完成排线练习。"));
        assertEquals("李小明", text(answer, R.id.tv_title));
        GridView pictures = answer.findViewById(R.id.grid_view);
        TestSupport.await(() -> pictures.getCount() == 1);
        // The answer's picture address is the backend address joined with the stored file path.
        assertEquals(TestSupport.backend().url() + "/files/rework1.png", pictures.getAdapter().getItem(0).toString());
        assertTrue(HomeworkTest.served(pictures.getAdapter().getItem(0).toString()));
        click(answer, "批改");
        TeacherCorrectHomeworkActivity grade = Robolectric.buildActivity(TeacherCorrectHomeworkActivity.class,
                shadowOf(answer).getNextStartedActivity()).setup().get();
        ((RatingBar) grade.findViewById(R.id.rb_point_value)).setRating(4);
        ((EditText) grade.findViewById(R.id.et_comment_content)).setText("线条流畅，继续保持。");
        click(grade, "提交");
        TestSupport.await(grade::isFinishing);
        assertEquals("批改成功！", ShadowToast.getTextOfLatestToast());
        // The grading screen finishes with RESULT_OK after showing its success toast.
        assertEquals(Activity.RESULT_OK, shadowOf(grade).getResultCode());

        // After switching to the student, the same homework w2 shows the graded status, the four
        // stars and the comment.
        TestSupport.loginStudent();
        MyHomeworkDetailActivity mine = HomeworkTest.detail("w2");
        assertEquals("状态：已批改", text(mine, R.id.tv_status));
        assertEquals(4f, HomeworkTest.rating(mine), 0f);
        assertEquals("线条流畅，继续保持。", text(mine, R.id.tv_discuss));
    }

    // --- helpers ---

    private static MyClass myClass(String id) {
        // Only the id differs between the classes these tests use; name and times stay fixed.
        MyClass c = new MyClass();
        c.id = id;
        c.name = "素描初级班";
        c.times = "16";
        return c;
    }

    private static TeacherHistoryHomeworkActivity history() {
        TeacherHistoryHomeworkActivity h = Robolectric.buildActivity(TeacherHistoryHomeworkActivity.class,
                new Intent().putExtra("my_class", myClass("c1"))).setup().get();
        // Returns only once both homeworks of c1 are listed, since callers address rows 0 and 1.
        TestSupport.await(() -> rows(list(h)) == 2);
        return h;
    }

    /** Taps the first row (静物素描练习) of the history and opens its detail. */
    private static TeacherHomeworkDetailActivity openDetail(TeacherHistoryHomeworkActivity h) {
        clickRow(list(h), 0);
        // peek leaves the started intent queued, so later opens and the receiveResult of the
        // deletion test still find it.
        TeacherHomeworkDetailActivity d = Robolectric.buildActivity(TeacherHomeworkDetailActivity.class,
                shadowOf(h).peekNextStartedActivityForResult().intent).setup().get();
        // Waits for the title and at least one picture, so that the detail's data has loaded
        // before any button is tapped.
        TestSupport.await(() -> text(d, R.id.tv_title).equals("静物素描练习")
                && ((GridView) d.findViewById(R.id.grid_view)).getCount() > 0);
        return d;
    }
}
