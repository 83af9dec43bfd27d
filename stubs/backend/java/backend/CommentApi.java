// Stand-in for the organisation's HTTP API (test side): teachers' comments on students, the class's student list,
// and students' ratings of their classes.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static backend.Store.obj;
import static backend.Store.s;

/**
 * State: "comments" (one row per student: siteId, classId, studentId, userId, author, point, content,
 * createTime) and "courseEvaluations" (one row per student and class: point, content, createTime).
 */
public class CommentApi implements Module {

    @Override
    public void register(Backend b) {
        b.on("/common/classStudentList.do", req -> {
            JsonObject clazz = clazz(b, req);
            if (clazz == null) return msg("班级不存在");
            JsonArray out = new JsonArray();
            for (JsonObject st : students(b.store(), clazz)) {
                out.add(obj("studentId", s(st, "id"), "studentName", s(st, "name")));
            }
            return out;
        });

        // One row per student of the class: their comment count and latest comment.
        b.on("/teacher/getStuCommentPage.do", req -> {
            if (staff(b, req) == null) return msg("用户不存在");
            JsonObject clazz = clazz(b, req);
            if (clazz == null) return msg("班级不存在");
            JsonArray content = new JsonArray();
            for (JsonObject st : students(b.store(), clazz)) {
                List<JsonObject> mine = comments(b, req.p("siteId"), s(clazz, "id"), s(st, "id"));
                JsonObject row = mine.isEmpty() ? obj("classId", s(clazz, "id"), "className", s(clazz, "name"))
                        : view(b.store(), mine.get(0));
                row.addProperty("studentId", s(st, "id"));
                row.addProperty("studentName", s(st, "name"));
                row.addProperty("commentNum", String.valueOf(mine.size()));
                row.addProperty("RNUM", String.valueOf(content.size() + 1));
                content.add(row);
            }
            return obj("total", content.size(), "content", content);
        });

        b.on("/teacher/getStuCommentList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonArray out = new JsonArray();
            for (JsonObject c : comments(b, req.p("siteId"), req.p("classId"), req.p("studentId"))) {
                out.add(view(b.store(), c));
            }
            return out;
        });

        b.on("/teacher/getStuComment.do", req -> {
            JsonObject c = comment(b, req);
            return c == null ? msg("点评不存在") : view(b.store(), c);
        });

        b.on("/teacher/stuCommentAdd.do", req -> {
            JsonObject user = staff(b, req);
            if (user == null) return msg("用户不存在");
            JsonObject clazz = clazz(b, req);
            if (clazz == null) return msg("班级不存在");
            List<String> ids = Store.strings(obj("ids", req.p("studentIds")), "ids");
            if (ids.isEmpty()) return msg("请选择点评对象");
            for (String id : ids) {
                if (!Store.strings(clazz, "studentIds").contains(id)) return msg("学生不在该班级");
            }
            String bad = check(req.i("point", -1), req.p("content"));
            if (bad != null) return msg(bad);
            for (String id : ids) {
                b.store().add("comments", obj("siteId", req.p("siteId"), "classId", s(clazz, "id"), "studentId", id,
                        "userId", s(user, "id"), "author", s(user, "name"), "type", "",
                        "point", req.i("point", 0), "content", req.p("content").trim(), "createTime", now()));
            }
            return obj("result", true);
        });

        b.on("/teacher/stuCommentEdit.do", req -> {
            if (staff(b, req) == null) return msg("用户不存在");
            JsonObject c = comment(b, req);
            if (c == null) return msg("点评不存在");
            String bad = check(req.i("point", -1), req.p("content"));
            if (bad != null) return msg(bad);
            c.addProperty("point", req.i("point", 0));
            c.addProperty("content", req.p("content").trim());
            return obj("result", true);
        });

        b.on("/teacher/delStuComment.do", req -> {
            if (staff(b, req) == null) return msg("用户不存在");
            JsonObject c = comment(b, req);
            if (c == null) return msg("点评不存在");
            b.store().list("comments").remove(c);
            return obj("result", true);
        });

        // The comments about a student over all classes, newest first, paged.
        b.on("/student/getClassCommentPage.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : comments(b, req.p("siteId"), null, req.p("studentId"))) rows.add(view(b.store(), c));
            return b.page(rows, req);
        });

        b.on("/student/classCommentView.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject e = evaluation(b, req);
            if (e == null) return msg("尚未评价该课程");
            return obj("createTime", s(e, "createTime"), "point", e.get("point"), "content", s(e, "content"));
        });

        // One rating per student and class: a second one replaces the first.
        b.on("/student/classCommentHandle.do", req -> {
            JsonObject clazz = clazz(b, req);
            if (clazz == null) return msg("班级不存在");
            if (!Store.strings(clazz, "studentIds").contains(req.p("studentId"))) return msg("未参加该班级");
            String bad = check(req.i("point", -1), req.p("content"));
            if (bad != null) return msg(bad);
            JsonObject e = evaluation(b, req);
            if (e == null) {
                e = b.store().add("courseEvaluations", obj("siteId", req.p("siteId"), "classId", s(clazz, "id"),
                        "studentId", req.p("studentId")));
            }
            e.addProperty("point", req.i("point", 0));
            e.addProperty("content", req.p("content").trim());
            e.addProperty("createTime", now());
            return obj("result", true);
        });
    }

    /** The error answer of these screens: a "msg" alone (with "result" present they show nothing). */
    private static JsonObject msg(String text) {
        return obj("msg", text);
    }

    /** The class of req's classId in req's site, or null. */
    private static JsonObject clazz(Backend b, Req req) {
        JsonObject c = b.store().find("classes", req.p("classId"));
        return c != null && s(c, "siteId").equals(req.p("siteId")) ? c : null;
    }

    /** The teacher or dean of req's userId in req's site, or null. */
    private static JsonObject staff(Backend b, Req req) {
        return AccountApi.staffRow(b.store(), req.p("siteId"), req.p("userId"));
    }

    private static List<JsonObject> students(Store st, JsonObject clazz) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : Store.strings(clazz, "studentIds")) {
            JsonObject s = st.find("students", id);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** The comments of a site on a student (in one class, or in any when classId is null), newest first. */
    private static List<JsonObject> comments(Backend b, String siteId, String classId, String studentId) {
        List<JsonObject> out = b.store().where("comments", c -> s(c, "siteId").equals(siteId)
                && s(c, "studentId").equals(studentId) && (classId == null || s(c, "classId").equals(classId)));
        Collections.reverse(out);
        out.sort((x, y) -> s(y, "createTime").compareTo(s(x, "createTime")));
        return out;
    }

    private static JsonObject comment(Backend b, Req req) {
        JsonObject c = b.store().find("comments", req.p("commentId"));
        return c != null && s(c, "siteId").equals(req.p("siteId")) ? c : null;
    }

    private static JsonObject evaluation(Backend b, Req req) {
        for (JsonObject e : b.store().where("courseEvaluations", "classId", req.p("classId"))) {
            if (s(e, "siteId").equals(req.p("siteId")) && s(e, "studentId").equals(req.p("studentId"))) return e;
        }
        return null;
    }

    /** A comment as the screens read it (TeacherComment / MyComment), with the names looked up. */
    private static JsonObject view(Store st, JsonObject c) {
        JsonObject o = Store.copy(c);
        o.addProperty("studentName", s(st.find("students", s(c, "studentId")), "name"));
        o.addProperty("className", s(st.find("classes", s(c, "classId")), "name"));
        return o;
    }

    /** The rule for a rating with text: 1 to 5 stars and some text; null when it holds. */
    private static String check(int point, String content) {
        if (point < 1 || point > 5) return "请选择星级";
        if (content.trim().isEmpty()) return "内容不能为空";
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
