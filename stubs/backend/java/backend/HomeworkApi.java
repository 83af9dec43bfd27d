// Stand-in for the organisation's HTTP API (test side): homework, hand-ins, grading and attached files.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static backend.Backend.msg;
import static backend.Store.obj;
import static backend.Store.s;

/**
 * State: "works" (a class's homework: id, siteId, classId, teacherId, title, remark, createTime),
 * "reworks" (a student's hand-in: id, siteId, workId, studentId, remark, createTime, and once graded
 * point, discuss, discussTime) and "pxfiles" (attached pictures: id, siteId, fType WORK/REWORK,
 * bspId = work or hand-in id, userId, filePath served by the backend under /files/).
 */
public class HomeworkApi implements Module {

    @Override
    public void register(Backend b) {
        // ---- student ----
        b.on("/student/stuWorkList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String site = req.p("siteId"), stu = req.p("studentId"), classId = req.p("classId");
            if (AccountApi.siteRow(st, "students", site, stu) == null) return msg("学生不存在");
            List<JsonObject> rows = st.where("works", w -> {
                JsonObject c = ManageApi.siteClass(st, site, s(w, "classId"));
                return c != null && Store.strings(c, "studentIds").contains(stu)
                        && (classId.isEmpty() || classId.equals(s(w, "classId")));
            });
            rows.sort((x, y) -> s(y, "createTime").compareTo(s(x, "createTime")));
            JsonArray content = b.page(rows, req);
            for (int i = 0; i < content.size(); i++) {
                JsonObject w = content.get(i).getAsJsonObject();
                JsonObject re = rework(st, s(w, "id"), stu);
                content.set(i, obj("id", s(w, "id"), "title", s(w, "title"), "createTime", s(w, "createTime"),
                        "className", s(st.find("classes", s(w, "classId")), "name"), "teacherId", s(w, "teacherId"),
                        "statusName", status(re), "reWorkId", s(re, "id"), "RNUM", s(w, "RNUM")));
            }
            return obj("content", content);
        });

        b.on("/student/stuWorkGet.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String stu = req.p("studentId");
            JsonObject w = studentWork(st, req.p("siteId"), stu, req.p("workId"));
            if (w == null) return msg("作业不存在");
            JsonObject re = rework(st, s(w, "id"), stu);
            JsonObject out = obj("id", s(w, "id"), "reWorkId", s(re, "id"),
                    "className", s(st.find("classes", s(w, "classId")), "name"), "statusName", status(re),
                    "title", s(w, "title"), "workTime", s(w, "createTime"), "workRemark", s(w, "remark"),
                    "reWrokRemark", s(re, "remark"), "discussTime", s(re, "discussTime"),
                    "point", re == null || s(re, "point").isEmpty() ? 0 : Integer.parseInt(s(re, "point")),
                    "discuss", s(re, "discuss"));
            out.add("workfiles", files(st, "WORK", s(w, "id")));
            out.add("reWorkfiles", re == null ? new JsonArray() : files(st, "REWORK", s(re, "id")));
            return out;
        });

        // Creates the hand-in, or replaces its text when reWorkId (or an earlier hand-in) exists.
        b.on("/student/stuReWorkHandle.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String stu = req.p("studentId");
            JsonObject w = studentWork(st, req.p("siteId"), stu, req.p("workId"));
            if (w == null) return obj("msg", "作业不存在");
            if (req.p("remark").trim().isEmpty()) return obj("msg", "作业内容不能为空");
            JsonObject re = rework(st, s(w, "id"), stu);
            if (re == null) {
                re = st.add("reworks", obj("siteId", req.p("siteId"), "workId", s(w, "id"), "studentId", stu));
            }
            re.addProperty("remark", req.p("remark").trim());
            re.addProperty("createTime", now());
            return obj("result", true, "reWorkId", s(re, "id"));
        });

        b.on("/student/stuReWorkdelete.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject re = st.find("reworks", req.p("reWorkId"));
            if (re == null || !s(re, "studentId").equals(req.p("studentId"))) return obj("result", false);
            deleteRework(st, re);
            return obj("result", true);
        });

        // ---- teacher / dean ----
        b.on("/teacher/techWorkHandle.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String site = req.p("siteId");
            if (AccountApi.staffRow(st, site, req.p("userId")) == null) return msg("用户不存在");
            JsonObject c = ManageApi.siteClass(st, site, req.p("classId"));
            if (c == null) return msg("班级不存在");
            if (req.p("title").trim().isEmpty()) return msg("作业标题不能为空");
            JsonObject w;
            if (req.p("id").isEmpty()) {
                w = st.add("works", obj("siteId", site, "classId", s(c, "id"), "teacherId", req.p("userId"),
                        "createTime", now()));
            } else {
                w = st.find("works", req.p("id"));
                if (w == null || !site.equals(s(w, "siteId"))) return msg("作业不存在");
            }
            w.addProperty("title", req.p("title").trim());
            w.addProperty("remark", req.p("remark").trim());
            return obj("workId", s(w, "id"));
        });

        b.on("/teacher/techWorkList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject c = ManageApi.siteClass(st, req.p("siteId"), req.p("classId"));
            if (c == null) return msg("班级不存在");
            List<JsonObject> rows = st.where("works", "classId", s(c, "id"));
            rows.sort((x, y) -> s(y, "createTime").compareTo(s(x, "createTime")));
            JsonArray content = new JsonArray();
            for (JsonObject w : rows) {
                JsonObject o = counts(st, w, c);
                o.addProperty("id", s(w, "id"));
                o.addProperty("classId", s(c, "id"));
                o.addProperty("remark", s(w, "remark"));
                content.add(o);
            }
            return obj("content", content);
        });

        b.on("/teacher/techWorkGet.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject w = st.find("works", req.p("workId"));
            if (w == null || !req.p("siteId").equals(s(w, "siteId"))) return msg("作业不存在");
            JsonObject o = counts(st, w, st.find("classes", s(w, "classId")));
            o.addProperty("remark", s(w, "remark"));
            return o;
        });

        b.on("/teacher/techWorkDelete.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject w = st.find("works", req.p("workId"));
            if (w == null || !req.p("siteId").equals(s(w, "siteId"))) return obj("result", false);
            for (JsonObject re : st.where("reworks", "workId", s(w, "id"))) deleteRework(st, re);
            st.list("pxfiles").removeIf(f -> "WORK".equals(s(f, "fType")) && s(w, "id").equals(s(f, "bspId")));
            st.list("works").remove(w);
            return obj("result", true);
        });

        b.on("/teacher/techReWorkList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            List<JsonObject> rows = st.where("reworks", "workId", req.p("workId"));
            JsonArray content = new JsonArray();
            for (int i = 0; i < rows.size(); i++) {
                JsonObject re = rows.get(i);
                content.add(obj("id", s(re, "id"), "point", point(re),
                        "studentName", s(st.find("students", s(re, "studentId")), "name"),
                        "createTime", s(re, "createTime"), "discussTime", s(re, "discussTime"), "RNUM", i + 1));
            }
            return obj("content", content);
        });

        b.on("/teacher/techReWorkGet.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject re = b.store().find("reworks", req.p("reWorkId"));
            if (re == null) return msg("作业不存在");
            return obj("statusName", status(re), "createTime", s(re, "createTime"), "remark", s(re, "remark"),
                    "discuss", s(re, "discuss"), "point", point(re));
        });

        b.on("/teacher/techReWorkDiscuss.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            if (AccountApi.staffRow(st, req.p("siteId"), req.p("userId")) == null) return obj("msg", "用户不存在");
            JsonObject re = st.find("reworks", req.p("reWorkId"));
            if (re == null) return obj("msg", "作业不存在");
            int point = req.i("point", -1);
            if (point < 0 || point > 5) return obj("msg", "评分须在0到5之间");
            re.addProperty("point", point);
            re.addProperty("discuss", req.p("content"));
            re.addProperty("discussTime", now());
            return obj("result", true);
        });

        // ---- attached pictures ----
        // A hand-in's pictures (REWORK) come with the homework's id as bspId (and the student as
        // userId): they are kept under that student's hand-in.
        b.on("/common/pxFilesAdd.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String type = req.p("fType"), bsp = req.p("bspId"), user = req.p("userId");
            if ("REWORK".equals(type)) {
                JsonObject re = st.find("reworks", bsp);
                if (re == null) re = rework(st, bsp, user);
                if (re == null) return obj("result", false);
                bsp = s(re, "id");
            } else if (!"WORK".equals(type) || st.find("works", bsp) == null) {
                return obj("result", false);
            }
            for (Req.Upload f : req.files("file")) {
                st.add("pxfiles", obj("siteId", req.p("siteId"), "fType", type, "bspId", bsp, "userId", user,
                        "filePath", b.saveFile(f)));
            }
            return obj("result", true);
        });

        b.on("/common/pxFilesDelete.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject f = b.store().find("pxfiles", req.p("fileId"));
            if (f == null || !s(f, "userId").equals(req.p("userId"))) return obj("result", false);
            b.store().list("pxfiles").remove(f);
            return obj("result", true);
        });

        b.on("/common/pxFilesList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            return obj("content", b.page(b.store().where("pxfiles",
                    f -> s(f, "fType").equals(req.p("fType")) && s(f, "bspId").equals(req.p("bspId"))), req));
        });
    }

    /** The homework if the student is enrolled in its class of the site, else null. */
    private static JsonObject studentWork(Store st, String site, String studentId, String workId) {
        JsonObject w = st.find("works", workId);
        JsonObject c = w == null ? null : ManageApi.siteClass(st, site, s(w, "classId"));
        return c != null && Store.strings(c, "studentIds").contains(studentId) ? w : null;
    }

    /** The student's hand-in of a homework, or null. */
    private static JsonObject rework(Store st, String workId, String studentId) {
        for (JsonObject re : st.where("reworks", "workId", workId)) {
            if (s(re, "studentId").equals(studentId)) return re;
        }
        return null;
    }

    private static String status(JsonObject rework) {
        if (rework == null) return "未提交";
        return s(rework, "discussTime").isEmpty() ? "已提交" : "已批改";
    }

    private static int point(JsonObject rework) {
        return s(rework, "point").isEmpty() ? 0 : Integer.parseInt(s(rework, "point"));
    }

    /** title, className, createTime and the counts doNum (handed in), discussNum (graded), allNum (enrolled). */
    private static JsonObject counts(Store st, JsonObject work, JsonObject clazz) {
        List<JsonObject> res = st.where("reworks", "workId", s(work, "id"));
        long graded = res.stream().filter(re -> !s(re, "discussTime").isEmpty()).count();
        return obj("title", s(work, "title"), "className", s(clazz, "name"), "createTime", s(work, "createTime"),
                "doNum", String.valueOf(res.size()), "discussNum", String.valueOf(graded),
                "allNum", String.valueOf(Store.strings(clazz, "studentIds").size()));
    }

    private static JsonArray files(Store st, String type, String bspId) {
        JsonArray out = new JsonArray();
        for (JsonObject f : st.where("pxfiles", x -> type.equals(s(x, "fType")) && bspId.equals(s(x, "bspId")))) {
            out.add(obj("id", s(f, "id"), "filePath", s(f, "filePath")));
        }
        return out;
    }

    private static void deleteRework(Store st, JsonObject re) {
        st.list("pxfiles").removeIf(f -> "REWORK".equals(s(f, "fType")) && s(re, "id").equals(s(f, "bspId")));
        st.list("reworks").remove(re);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
