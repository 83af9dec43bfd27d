// Stand-in for the organisation's HTTP API (test side): check-ins (roll calls) of classes, for teachers and students.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static backend.Backend.msg;
import static backend.Store.obj;
import static backend.Store.s;

/**
 * State: list "signs", one row per check-in held: {id, siteId, clazzId, userId, signDate "yyyy-MM-dd HH:mm",
 * records: [{studentId, status "1" present / "0" absent, takeDate}]}. A new check-in lists the class's
 * enrolled students, all absent, until the teacher submits the marks (/teacher/signEdit.do).
 */
public class CheckinApi implements Module {

    static final String YES = "已到", NO = "未到";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    @Override
    public void register(Backend b) {
        b.on("/teacher/signAdd.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject c = ManageApi.siteClass(st, req.p("siteId"), req.p("clazzId"));
            if (c == null) return msg("班级不存在");
            if (!canManage(st, c, req.p("userId"))) return msg("无权操作该班级");
            JsonArray records = new JsonArray();
            for (JsonObject stu : ManageApi.students(st, c)) {
                records.add(obj("studentId", s(stu, "id"), "status", "0", "takeDate", ""));
            }
            JsonObject sign = st.add("signs", obj("siteId", req.p("siteId"), "clazzId", s(c, "id"),
                    "userId", req.p("userId"), "signDate", now(), "records", records));
            return obj("mainId", s(sign, "id"), "studentList", studentList(st, sign));
        });

        // studentRecords: "studentId,1;studentId,0;" (1 present, 0 absent) for students of the record.
        b.on("/teacher/signEdit.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject sign = st.find("signs", req.p("mainId"));
            if (sign == null || !req.p("siteId").equals(s(sign, "siteId"))) return msg("点到记录不存在");
            if (!req.p("clazzId").isEmpty() && !req.p("clazzId").equals(s(sign, "clazzId"))) return msg("班级不符");
            JsonObject c = st.find("classes", s(sign, "clazzId"));
            if (!canManage(st, c, req.p("userId"))) return msg("无权操作该班级");
            int n = 0;
            for (String item : req.p("studentRecords").split(";")) {
                String[] kv = item.split(",");
                if (kv.length != 2 || !(kv[1].equals("1") || kv[1].equals("0"))) continue;
                for (JsonElement e : sign.getAsJsonArray("records")) {
                    JsonObject r = e.getAsJsonObject();
                    if (kv[0].equals(s(r, "studentId"))) {
                        r.addProperty("status", kv[1]);
                        r.addProperty("takeDate", now());
                        n++;
                    }
                }
            }
            return n == 0 ? msg("没有可提交的点到") : obj("result", true, "msg", "点到已提交");
        });

        b.on("/teacher/signList.do", req -> history(b, req, false));
        b.on("/teacher/signTodayList.do", req -> history(b, req, true));

        b.on("/teacher/signStudentList.do", req -> {
            Store st = b.store();
            JsonObject sign = st.find("signs", req.p("mainId"));
            if (sign == null || !req.p("siteId").equals(s(sign, "siteId"))) return new JsonArray();
            return studentList(st, sign);
        });

        b.on("/student/signToday.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String today = now().substring(0, 10);
            JsonArray out = new JsonArray();
            for (JsonObject sign : signsOf(st, req.p("siteId"), null)) {
                JsonObject r = record(sign, req.p("studentId"));
                if (r == null || !s(sign, "signDate").startsWith(today)) continue;
                out.add(obj("className", s(st.find("classes", s(sign, "clazzId")), "name"),
                        "signStatus", status(r), "signTime", signTime(sign, r)));
            }
            return out;
        });

        // The totals of the classes the student is enrolled in and that have not ended (status 3).
        b.on("/student/signTerm.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String stu = req.p("studentId");
            JsonArray out = new JsonArray();
            for (JsonObject c : st.where("classes", "siteId", req.p("siteId"))) {
                if ("3".equals(s(c, "status")) || !Store.strings(c, "studentIds").contains(stu)) continue;
                int yes = 0, no = 0;
                for (JsonObject sign : signsOf(st, req.p("siteId"), s(c, "id"))) {
                    JsonObject r = record(sign, stu);
                    if (r == null) continue;
                    if ("1".equals(s(r, "status"))) yes++;
                    else no++;
                }
                out.add(obj("classId", s(c, "id"), "className", s(c, "name"), "noNum", no, "yesNum", yes));
            }
            return out;
        });

        b.on("/student/signList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject c = ManageApi.siteClass(st, req.p("siteId"), req.p("clazzId"));
            if (c == null) return msg("班级不存在");
            JsonArray list = new JsonArray();
            for (JsonObject sign : signsOf(st, req.p("siteId"), s(c, "id"))) {
                JsonObject r = record(sign, req.p("studentId"));
                if (r != null) list.add(obj("statusName", status(r), "signTime", signTime(sign, r)));
            }
            return obj("clazzName", s(c, "name"), "signList", list);
        });
    }

    /** A class's check-ins (all, or today's), newest first, paged: {content: [{id, signDate, totalNum, yesNum, RNUM}]}. */
    private static Object history(Backend b, Req req, boolean today) {
        if (b.siteError(req) != null) return b.siteError(req);
        Store st = b.store();
        JsonObject c = ManageApi.siteClass(st, req.p("siteId"), req.p("clazzId"));
        if (c == null) return msg("班级不存在");
        if (!canManage(st, c, req.p("userId"))) return msg("无权查看该班级");
        String day = now().substring(0, 10);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject sign : signsOf(st, req.p("siteId"), s(c, "id"))) {
            if (today && !s(sign, "signDate").startsWith(day)) continue;
            int yes = 0;
            JsonArray records = sign.getAsJsonArray("records");
            for (JsonElement e : records) if ("1".equals(s(e.getAsJsonObject(), "status"))) yes++;
            rows.add(obj("id", s(sign, "id"), "signDate", s(sign, "signDate"), "totalNum", records.size(), "yesNum", yes));
        }
        return obj("content", b.page(rows, req));
    }

    /** The check-ins of a site (of one class when clazzId is not null), newest first. */
    private static List<JsonObject> signsOf(Store st, String siteId, String clazzId) {
        List<JsonObject> out = st.where("signs", o -> siteId.equals(s(o, "siteId"))
                && (clazzId == null || clazzId.equals(s(o, "clazzId"))));
        java.util.Collections.reverse(out); // later check-ins first among those of the same minute
        out.sort(Comparator.comparing((JsonObject o) -> s(o, "signDate")).reversed());
        return out;
    }

    /** The record's students as TCheckinDetail: signDate, studentId, studentName, takeDate, statusName. */
    private static JsonArray studentList(Store st, JsonObject sign) {
        JsonArray out = new JsonArray();
        for (JsonElement e : sign.getAsJsonArray("records")) {
            JsonObject r = e.getAsJsonObject();
            out.add(obj("signDate", s(sign, "signDate"), "studentId", s(r, "studentId"),
                    "studentName", s(st.find("students", s(r, "studentId")), "name"),
                    "takeDate", s(r, "takeDate"), "statusName", status(r)));
        }
        return out;
    }

    private static JsonObject record(JsonObject sign, String studentId) {
        for (JsonElement e : sign.getAsJsonArray("records")) {
            if (studentId.equals(s(e.getAsJsonObject(), "studentId"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static String status(JsonObject r) {
        return "1".equals(s(r, "status")) ? YES : NO;
    }

    /** When the student was marked, or when the check-in began if not marked yet. */
    private static String signTime(JsonObject sign, JsonObject r) {
        return s(r, "takeDate").isEmpty() ? s(sign, "signDate") : s(r, "takeDate");
    }

    /** A dean of the class's site, or one of its master teachers. */
    private static boolean canManage(Store st, JsonObject c, String userId) {
        if (c == null) return false;
        return AccountApi.siteRow(st, "deans", s(c, "siteId"), userId) != null
                || userId.equals(s(c, "masterTeacher")) || userId.equals(s(c, "masterTeacher1"));
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
