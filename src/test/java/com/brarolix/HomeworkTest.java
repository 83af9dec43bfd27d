/*
 * Drives the student's homework screens end to end under Robolectric against the test backend: the
 * paged homework list, a homework's detail with its picture grid, the answer screen with camera
 * and album pictures, and deleting handed-in work or pictures. Each test reaches a screen the way
 * a user does, by clicking in the previous screen and building the next activity from the intent
 * that click started, so detail(), doHomework() and chooser() chain in that order. The nested
 * Album provider answers MediaStore image queries from a static file list that setUp empties, so
 * the album only shows pictures a test adds with Album.add. takePhoto() and pickFromAlbum() hand
 * results back with receiveResult, as the camera or the chooser would.
 */
package com.brarolix;

import static com.brarolix.CheckinTest.click;
import static com.brarolix.CheckinTest.list;
import static com.brarolix.CheckinTest.ptr;
import static com.brarolix.CheckinTest.row;
import static com.brarolix.CheckinTest.rows;
import static com.brarolix.CheckinTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 8, jobs 1-3: a student's homework list, a homework's detail and handing in an answer with pictures. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

    @Before
    public void setUp() {
        // Backend state is reset first; the album list is cleared because it is static and would
        // otherwise carry pictures from an earlier test into the chooser's grid.
        TestSupport.reset();
        Album.PICTURES.clear();
        // Registering Album under MediaStore.AUTHORITY sends the app's queries for MediaStore
        // image URIs to Album.query in this process.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        // Every test here acts as the logged-in student.
        TestSupport.loginStudent();
    }

    @Test
    public void myHomeworkForAllClassesOrOneIsPagedAndAHandInCanBeDeleted() {
        // With two items per page the first load shows two rows and one pull-up brings the third,
        // which is how paging is checked.
        TestSupport.backend().pageSize(2);
        MyHomeworkListActivity a = Robolectric.buildActivity(MyHomeworkListActivity.class).setup().get();
        ListView l = list(a);
        // The backend answers off the main thread, so row counts are awaited rather than read
        // straight away.
        TestSupport.await(() -> rows(l) == 2);
        a.onPullUpToRefresh(ptr(a));
        TestSupport.await(() -> rows(l) == 3);
        assertEquals("音阶练习", text(row(l, 0), R.id.tv_homework_title));
        assertEquals("进度：已提交", text(row(l, 2), R.id.tv_progress));

        // Deletes the hand-in of the third homework; after confirming, the stored rework rw1 must
        // be gone and that homework must show as not handed in.
        row(l, 2).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(TestSupport.backend().store().find("reworks", "rw1"));
        TestSupport.await(() -> rows(l) == 2); // the list reloads from page 1
        // A second pull-up is needed because the reload shows only page 1 again.
        a.onPullUpToRefresh(ptr(a));
        TestSupport.await(() -> rows(l) == 3);
        assertEquals("进度：未提交", text(row(l, 2), R.id.tv_progress));

        // Passing class_id limits the list to one class; the assertions expect exactly one row for
        // c3.
        Intent one = new Intent().putExtra("class_id", "c3");
        MyHomeworkListActivity c3 = Robolectric.buildActivity(MyHomeworkListActivity.class, one).setup().get();
        TestSupport.await(() -> rows(list(c3)) == 1);
        assertEquals("音阶练习", text(row(list(c3), 0), R.id.tv_homework_title));
    }

    @Test
    public void detailShowsTheTeachersTextAndPicturesFullScreen() {
        MyHomeworkDetailActivity d = detail("w1");
        assertEquals("静物素描练习", text(d, R.id.tv_title));
        assertEquals("状态：未提交", text(d, R.id.tv_status));
        assertEquals("画一组静物（苹果和陶罐），注意明暗交界线。", text(d, R.id.tv_homework_text_content));
        click(d, "展开");
        GridView grid = d.findViewById(R.id.grid_view);
        assertEquals(1, grid.getCount());
        // performItemClick needs a view, so one is built through the adapter for position 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The picture viewer is started with a list of URIs in the uris extra; the first must
        // point at the backend's files path.
        Intent view = shadowOf(d).getNextStartedActivity();
        ArrayList<Uri> uris = view.getParcelableArrayListExtra("uris");
        assertEquals(TestSupport.backend().url() + "/files/work1.png", uris.get(0).toString());
        // Building the viewer from that same intent checks that it reads the list: one picture
        // gives the title 1/1.
        ViewMultiPictureActivity v = Robolectric.buildActivity(ViewMultiPictureActivity.class, view).setup().get();
        assertEquals("1/1", text(v, R.id.tv_title));
    }

    @Test
    public void anAnswerWithCameraAndAlbumPicturesIsHandedIn() throws Exception {
        DoHomeworkActivity h = doHomework("w1");
        // One camera picture plus two album pictures make three items in the answer grid.
        takePhoto(h, 0xCC3333);
        pickFromAlbum(h, 2);
        GridView grid = h.findViewById(R.id.re_grid_view);
        TestSupport.await(() -> grid.getCount() == 3);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_delete).performClick(); // a new one: local only
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting a new picture only removes it locally, leaving two.
        TestSupport.await(() -> grid.getCount() == 2);

        ((android.widget.EditText) h.findViewById(R.id.et_re_homework_content)).setText("画好了，见图。");
        click(h, "交作业");
        // Handing in is asynchronous; the activity finishes with RESULT_OK once the backend
        // accepts it, so finishing is awaited.
        TestSupport.await(h::isFinishing);
        assertEquals("作业已上交！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(h).getResultCode());

        // Reopening the detail through the list loads it again from the backend, so status, text
        // and the two pictures show what was stored.
        MyHomeworkDetailActivity d = detail("w1");
        assertEquals("状态：已提交", text(d, R.id.tv_status));
        assertEquals("画好了，见图。", text(d, R.id.tv_re_homework_content));
        GridView re = d.findViewById(R.id.re_grid_view);
        assertEquals(2, re.getCount());
        assertTrue(served(re.getAdapter().getItem(0).toString()));
    }

    @Test
    public void anEmptyAnswerIsNotHandedIn() {
        DoHomeworkActivity h = doHomework("w1");
        click(h, "交作业");
        assertEquals("请输入作业内容", ShadowToast.getTextOfLatestToast());
        // A short wait lets any request that might have gone out reach the store before asserting
        // that no rework for w1 exists.
        TestSupport.settle(100);
        assertTrue(TestSupport.backend().store().where("reworks", "workId", "w1").isEmpty());
        assertFalse(h.isFinishing());
    }

    @Test
    public void thePhotoChooserTakesAtMostNinePictures() throws Exception {
        // Ten album pictures in different grey levels: i = 3 gives 0x303030.
        for (int i = 0; i < 10; i++) Album.add(0x101010 * i);
        MultiPhotoChooserActivity c = chooser(doHomework("w1"));
        GridView grid = c.findViewById(R.id.grid_view);
        // Ticking all ten: the tenth tick is refused with a toast and the counter stays at 9/9.
        for (int i = 0; i < 10; i++) {
            ((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkbox)).setChecked(true);
        }
        assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(9/9)", text(c, R.id.btn_done));
        c.findViewById(R.id.btn_done).performClick();
        assertEquals(9, shadowOf(c).getResultIntent().getParcelableArrayListExtra("photo_uris").size());

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView).performClick(); // look at one
        Intent one = shadowOf(c).getNextStartedActivity();
        assertEquals(ViewBitmapActivity.class.getName(), one.getComponent().getClassName());
        // Setting up the viewer with that intent checks that it opens without failing.
        Robolectric.buildActivity(ViewBitmapActivity.class, one).setup();
    }

    @Test
    public void aHandedInPictureIsRemovedOnTheServer() {
        // Going by the assertions, w2 already has a handed-in answer with one picture, pf2 in the
        // store.
        DoHomeworkActivity h = doHomework("w2");
        GridView grid = h.findViewById(R.id.re_grid_view);
        assertEquals(1, grid.getCount());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> grid.getCount() == 0);
        // Unlike a new local picture, deleting a handed-in one must remove its pxfiles record on
        // the server.
        assertNull(TestSupport.backend().store().find("pxfiles", "pf2"));
    }

    // --- helpers (shared with TeacherHomeworkTest) ---

    /** Opens a homework from the student's list, as a tap on its row does. */
    static MyHomeworkDetailActivity detail(String workId) {
        // A fresh list activity is started each call and only its first loaded page is searched,
        // so a homework beyond that page ends in the AssertionError.
        MyHomeworkListActivity a = Robolectric.buildActivity(MyHomeworkListActivity.class).setup().get();
        ListView l = list(a);
        TestSupport.await(() -> rows(l) > 0);
        for (int i = 0; i < rows(l); i++) {
            // The list position counts header views before row i, so getItemAtPosition and
            // performItemClick take p while row() takes i: one header and i = 2 give p = 3.
            int p = l.getHeaderViewsCount() + i;
            if (workId.equals(((com.brarolix.entity.SHomework) l.getItemAtPosition(p)).id)) {
                l.performItemClick(row(l, i), p, p);
                // The detail activity is built from the intent the row click started, as the
                // system would.
                MyHomeworkDetailActivity d = Robolectric.buildActivity(MyHomeworkDetailActivity.class,
                        shadowOf(a).getNextStartedActivity()).setup().get();
                // A status text starting with the status prefix marks the detail as loaded.
                TestSupport.await(() -> text(d, R.id.tv_status).startsWith("状态："));
                return d;
            }
        }
        throw new AssertionError("no homework " + workId);
    }

    private static DoHomeworkActivity doHomework(String workId) {
        MyHomeworkDetailActivity d = detail(workId);
        // Clicking the do-homework button on the detail starts DoHomeworkActivity with the intent
        // used here.
        click(d, "做作业");
        return Robolectric.buildActivity(DoHomeworkActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
    }

    /** Picks item (0 camera, 1 album) of the add-picture dialog the button shows. */
    private static void addPicture(Activity a, String button, int item) {
        click(a, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.list_view)).performItemClick(null, item, item);
    }

    /** Adds a picture through the camera: the camera writes it to EXTRA_OUTPUT and answers RESULT_OK. */
    static void takePhoto(Activity a, int rgb) throws IOException {
        addPicture(a, "添加图片", 0);
        // The request is taken off the started-for-result queue; its action must be image capture.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written at the EXTRA_OUTPUT path before the result arrives, so the picture
        // exists when the activity handles RESULT_OK with null data.
        picture(new File(out.getPath()), rgb);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Adds count new album pictures through MultiPhotoChooserActivity (all of them ticked). */
    static void pickFromAlbum(Activity a, int count) throws IOException {
        // Colours step by 0x200000 so each picture differs: i = 0 gives 0x2040A0, i = 1 gives
        // 0x4040A0.
        for (int i = 0; i < count; i++) Album.add(0x2040A0 + 0x200000 * i);
        MultiPhotoChooserActivity c = chooser(a);
        GridView grid = c.findViewById(R.id.grid_view);
        for (int i = 0; i < count; i++) {
            ((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkbox)).setChecked(true);
        }
        c.findViewById(R.id.btn_done).performClick();
        // chooser() only peeked at the album request, so it is still queued here; taking it now
        // pairs the chooser's result code and intent with that request.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(c).getResultCode(),
                shadowOf(c).getResultIntent());
    }

    private static MultiPhotoChooserActivity chooser(Activity a) {
        addPicture(a, "添加图片", 1);
        // peek leaves the request queued so pickFromAlbum can take it later to deliver the result.
        Intent intent = shadowOf(a).peekNextStartedActivityForResult().intent;
        MultiPhotoChooserActivity c = Robolectric.buildActivity(MultiPhotoChooserActivity.class, intent).setup().get();
        // The chooser's cells are read only once its grid has an adapter.
        TestSupport.await(() -> ((GridView) c.findViewById(R.id.grid_view)).getAdapter() != null);
        return c;
    }

    static File picture(File f, int rgb) throws IOException {
        // A 64 by 48 image filled with one colour, written as JPEG after its directory is created.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "jpg", f);
        return f;
    }

    static float rating(Activity a) {
        return ((RatingBar) a.findViewById(R.id.rb_point_value)).getRating();
    }

    /** Whether the backend serves a picture at url. */
    static boolean served(String url) {
        String base = TestSupport.backend().url();
        return url.startsWith(base + "/files/") && !TestSupport.get(url.substring(base.length())).startsWith("no such path");
    }

    /** The phone's picture library (MediaStore images) as the media provider answers it. */
    public static class Album extends ContentProvider {
        /**
         * Static so tests can add pictures through the class while Robolectric owns the provider
         * instance; setUp clears it.
         */
        static final List<File> PICTURES = new ArrayList<>();

        static void add(int rgb) throws IOException {
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
            // Files are named by position, IMG_1.jpg first, matching the _ID of index plus one
            // that query reports.
            PICTURES.add(picture(new File(dir, "IMG_" + (PICTURES.size() + 1) + ".jpg"), rgb));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // A URI ending in digits asks for one picture by id; any other URI lists all pictures.
            boolean one = uri.getLastPathSegment().matches("\\d+");
            for (int i = PICTURES.size() - 1; i >= 0; i--) { // newest first
                // Ids are index plus one, so id 3 matches PICTURES index 2.
                if (one && ContentUris.parseId(uri) != i + 1) continue;
                Object[] values = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    // Only _ID, DATA and the bucket name get values; any other requested column is
                    // null, and values keep the projection's column order.
                    switch (projection[k]) {
                        case MediaStore.Images.Media._ID: values[k] = i + 1; break;
                        case MediaStore.Images.Media.DATA: values[k] = PICTURES.get(i).getAbsolutePath(); break;
                        case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: values[k] = "Camera"; break;
                        default: values[k] = null;
                    }
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
