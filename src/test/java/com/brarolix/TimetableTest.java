package com.brarolix;

import static com.brarolix.ClassesTest.list;
import static com.brarolix.ClassesTest.ptr;
import static com.brarolix.ClassesTest.row;
import static com.brarolix.ClassesTest.rows;
import static com.brarolix.ClassesTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.brarolix.utils.Config;
import com.brarolix.view.CalendarView;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** Issue 6: the day's timetable of a student or teacher, and my activities. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // 素描初级班 runs today's weekday, from long ago to far ahead.
        JsonObject c1 = TestSupport.backend().store().find("classes", "c1");
        c1.addProperty("beginTime", "2000-01-01");
        c1.addProperty("endTime", "2099-12-31");
        c1.addProperty("weekDays", String.valueOf(LocalDate.now().getDayOfWeek().getValue()));
    }

    @Test
    public void studentSeesTheDaysClassesAndOpensOne() {
        TestSupport.loginStudent();
        MyTimetableActivity a = Robolectric.buildActivity(MyTimetableActivity.class).setup().visible().get();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        TestSupport.await(() -> list.getCount() == 1);
        assertEquals("素描初级班", text(list.getAdapter().getView(0, null, list), R.id.tv_class_name));

        // Another day of this month (another weekday): no class.
        LocalDate today = LocalDate.now();
        tapDay(a, today.getDayOfMonth() == 1 ? 2 : today.getDayOfMonth() - 1);
        TestSupport.await(() -> list.getCount() == 0);
        tapDay(a, today.getDayOfMonth());
        TestSupport.await(() -> list.getCount() == 1);
        assertEquals(String.valueOf(today.getDayOfMonth()), text(a, R.id.tv_day));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("c1", open.getStringExtra("class_id"));
        MyClassDetailActivity d = Robolectric.buildActivity(MyClassDetailActivity.class, open).setup().get();
        TestSupport.await(() -> "状态：已缴费".equals(text(d, R.id.tv_status)));
        assertEquals("素描初级班", text(d, R.id.tv_title));
    }

    @Test
    public void teacherSeesTheClassesTheyTeach() {
        TestSupport.loginTeacher();
        MyTimetableActivity a = Robolectric.buildActivity(MyTimetableActivity.class).setup().visible().get();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        TestSupport.await(() -> list.getCount() == 1);
        assertEquals("专业：素描", text(list.getAdapter().getView(0, null, list), R.id.tv_major));
    }

    @Test
    public void studentActivitiesArePaged() {
        TestSupport.loginStudent();
        TestSupport.backend().pageSize(2);
        StudentActivities a = Robolectric.buildActivity(StudentActivities.class).setup().get();
        ListView list = list(a.getWindow().getDecorView());
        TestSupport.await(() -> rows(list) == 2);
        assertEquals("少儿绘画大赛", text(row(list, 0), R.id.tv_activity_name));
        assertEquals("报名时间：2017-04-20", text(row(list, 0), R.id.tv_apply_date));
        a.onPullUpToRefresh(ptr(a.getWindow().getDecorView()));
        TestSupport.await(() -> rows(list) == 3);
        assertEquals("暑期夏令营", text(row(list, 2), R.id.tv_activity_name));

        // An error reply without "content" (the site is unknown to the server) leaves the rows.
        TestSupport.backend().store().list("organizations").clear();
        ptr(a.getWindow().getDecorView()).setRefreshing(false);
        a.onPullUpToRefresh(ptr(a.getWindow().getDecorView()));
        TestSupport.await(() -> !ptr(a.getWindow().getDecorView()).isRefreshing());
        assertEquals(3, rows(list));
    }

    @Test
    public void teacherActivitiesShowTheirSignUps() {
        TestSupport.loginTeacher();
        TeacherActivities a = Robolectric.buildActivity(TeacherActivities.class).setup().get();
        ListView list = list(a.getWindow().getDecorView());
        TestSupport.await(() -> rows(list) == 2);
        assertEquals("少儿绘画大赛", text(row(list, 0), R.id.tv_activity_name));
        assertEquals("已报：2人", text(row(list, 0), R.id.tv_apply_number));
        assertEquals("时间：2017-07-10至2017-07-20", text(row(list, 1), R.id.tv_date));
    }

    @Test
    public void teacherActivitiesReloadThatFailsKeepsTheNextPage() {
        TestSupport.loginTeacher();
        TestSupport.backend().pageSize(1);
        TeacherActivities a = Robolectric.buildActivity(TeacherActivities.class).setup().get();
        ListView list = list(a.getWindow().getDecorView());
        PullToRefreshListView pull = ptr(a.getWindow().getDecorView());
        TestSupport.await(() -> rows(list) == 1);
        String server = Config.getBaseUrl();
        Config.setBaseUrl("http://127.0.0.1:1"); // nothing listens: the reload fails
        try {
            pull.setRefreshing(false);
            a.onPullDownToRefresh(pull);
            TestSupport.await(() -> !pull.isRefreshing());
        } finally {
            Config.setBaseUrl(server);
        }
        a.onPullUpToRefresh(pull);
        TestSupport.await(() -> rows(list) == 2);
        assertEquals("暑期夏令营", text(row(list, 1), R.id.tv_activity_name));
    }

    /** Taps a day of the shown (current) month on the calendar. */
    private static void tapDay(MyTimetableActivity a, int day) {
        CalendarView c = (CalendarView) a.findViewById(R.id.calendar);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        int cell = first.getDayOfWeek().getValue() % 7 + day - 1; // Sunday first
        float x = c.getWidth() / 7f * (cell % 7 + 0.5f), y = c.getHeight() / 8f * (cell / 7 + 2.5f);
        long t = SystemClock.uptimeMillis();
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }
}
