// Stand-in for the organisation's HTTP API (test side): class notices sent by teachers and deans, read by students.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static backend.Backend.msg;
import static backend.Store.obj;
import static backend.Store.s;

/**
 * State: list "notices", one row per notice sent: {id, siteId, userId (sender), classIds [..], content,
 * sendTime "yyyy-MM-dd HH:mm:ss"}. A student sees the notices sent to any class he or she is enrolled in
 * (studentIds); sending one adds an unread "notice" reminder for each of those students, and reading page 1
 * of the list marks them read. Lists are newest first.
 */
public class NoticeApi implements Module {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void register(Backend b) {
        b.on("/student/noticeList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String site = req.p("siteId"), studentId = req.p("studentId");
            if (AccountApi.siteRow(st, "students", site, studentId) == null) return msg("用户不存在");
            List<JsonObject> rows = newestFirst(st.where("notices", n -> site.equals(s(n, "siteId"))
                    && reaches(st, n, studentId)));
            if (req.i("pageNo", 1) <= 1) MainApi.markRead(st, studentId, "notice");
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject n : rows) views.add(view(st, n));
            return obj("content", b.page(views, req));
        });

        b.on("/student/noticeView.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject n = b.store().find("notices", req.p("id"));
            if (n == null || !req.p("siteId").equals(s(n, "siteId"))) return msg("通知不存在");
            return view(b.store(), n);
        });

        // A dean may send to any class of the site, a teacher to the classes he or she is master teacher of.
        b.on("/teacher/noticeAdd.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String site = req.p("siteId"), user = req.p("userId");
            boolean dean = AccountApi.siteRow(st, "deans", site, user) != null;
            if (!dean && AccountApi.siteRow(st, "teachers", site, user) == null) return msg("用户不存在");
            String content = req.p("content").trim();
            if (content.isEmpty()) return msg("通知内容不能为空");
            List<String> classIds = Store.strings(obj("ids", req.p("classIds")), "ids");
            if (classIds.isEmpty()) return msg("请选择通知对象");
            for (String id : classIds) {
                JsonObject c = ManageApi.siteClass(st, site, id);
                if (c == null) return msg("班级不存在");
                if (!dean && !user.equals(s(c, "masterTeacher")) && !user.equals(s(c, "masterTeacher1"))) {
                    return msg("无权向该班级发送通知");
                }
            }
            JsonArray ids = new JsonArray();
            for (String id : classIds) ids.add(id);
            JsonObject n = st.add("notices", obj("siteId", site, "userId", user, "classIds", ids, "content", content,
                    "sendTime", LocalDateTime.now().format(TIME)));
            for (JsonObject stu : st.list("students")) {
                if (reaches(st, n, s(stu, "id"))) MainApi.remind(st, s(stu, "id"), "notice");
            }
            return obj("result", true);
        });

        // With a classId: the notices sent to that class (by anyone); without: the ones userId sent.
        b.on("/teacher/noticeMainList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String site = req.p("siteId"), user = req.p("userId"), classId = req.p("classId");
            if (AccountApi.siteRow(st, "deans", site, user) == null
                    && AccountApi.siteRow(st, "teachers", site, user) == null) {
                return msg("用户不存在");
            }
            List<JsonObject> rows = newestFirst(st.where("notices", n -> site.equals(s(n, "siteId"))
                    && (classId.isEmpty() ? user.equals(s(n, "userId")) : Store.strings(n, "classIds").contains(classId))));
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject n : rows) {
                JsonObject v = view(st, n);
                v.remove("id");
                views.add(v);
            }
            return obj("content", b.page(views, req));
        });
    }

    /** Whether the notice was sent to a class the student is enrolled in. */
    private static boolean reaches(Store st, JsonObject notice, String studentId) {
        for (String id : Store.strings(notice, "classIds")) {
            if (Store.strings(st.find("classes", id), "studentIds").contains(studentId)) return true;
        }
        return false;
    }

    /** Sorted by sendTime, newest first; among equal times the later sent first. */
    private static List<JsonObject> newestFirst(List<JsonObject> rows) {
        Collections.reverse(rows);
        rows.sort((x, y) -> s(y, "sendTime").compareTo(s(x, "sendTime")));
        return rows;
    }

    /** A notice as the app reads it: {id, sendTime, siteName, content}. */
    private static JsonObject view(Store st, JsonObject n) {
        return obj("id", s(n, "id"), "sendTime", s(n, "sendTime"), "siteName", s(st.org(s(n, "siteId")), "name"),
                "content", s(n, "content"));
    }
}
