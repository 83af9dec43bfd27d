// Stand-in for the organisation's HTTP API (test side): a student's class applications, their payment
// orders, the day's timetable of a student or teacher, and the activities a student or teacher takes part in.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import static backend.Backend.msg;
import static backend.Store.obj;
import static backend.Store.s;

/**
 * Applications live in the list "applies" (id, siteId, studentId, clazzId, reserveNo, status, deadDate);
 * status codes and names come from the seed's "applyStatuses" (1 to pay, 2 expired, 3 paid). A student
 * listed in a class's studentIds without an application row counts as paid (status 3). Applying takes a
 * seat: the student joins studentIds with an application to pay; while the organisation's lottery is open
 * (MainApi.lotteryOpen) past the amount too, queuing. Activity sign-ups: "activitySignups".
 */
public class ClassApi implements Module {

    @Override
    public void register(Backend b) {
        b.on("/front/clazzView.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject c = ManageApi.siteClass(b.store(), req.p("siteId"), req.p("id"));
            return c == null ? msg("班级不存在") : MainApi.classView(b.store(), c, req.p("studentId"));
        });

        b.on("/front/clazzApply.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject stu = AccountApi.siteRow(st, "students", req.p("siteId"), req.p("studentId"));
            if (stu == null) return msg("请先登录");
            JsonObject c = ManageApi.siteClass(st, req.p("siteId"), req.p("clazzId"));
            if (c == null) return msg("班级不存在");
            if (apply(st, c, s(stu, "id")) != null) return msg("您已报名该班级，请勿重复报名");
            if (!"1".equals(s(c, "status")) || !"1".equals(s(c, "isDistToNet"))) return msg("该班级不在报名期");
            String grade = s(stu, "grade");
            if (grade.compareTo(s(c, "minGrade")) < 0 || grade.compareTo(s(c, "maxGrade")) > 0) {
                return msg("年级不符合报名限制：" + s(c, "applyLimit"));
            }
            List<String> enrolled = Store.strings(c, "studentIds");
            if (!MainApi.lotteryOpen(st, c)
                    && enrolled.size() >= Integer.parseInt(s(c, "amount").isEmpty() ? "0" : s(c, "amount"))) {
                return msg("名额已满");
            }
            JsonArray ids = new JsonArray();
            enrolled.forEach(ids::add);
            ids.add(s(stu, "id"));
            c.add("studentIds", ids);
            String deadDate = LocalDate.now().plusDays(3).toString();
            JsonObject a = st.add("applies", obj("siteId", req.p("siteId"), "studentId", s(stu, "id"), "clazzId", s(c, "id"),
                    "status", "1", "deadDate", deadDate));
            a.addProperty("reserveNo", "YY" + s(a, "id"));
            JsonObject out = obj("result", "报名成功", "applyId", s(a, "id"), "reserveNo", s(a, "reserveNo"),
                    "spelName", s(st.find("specialties", s(c, "spelId")), "name"), "className", s(c, "name"),
                    "applyFee", s(c, "totalFees") + "元", "tipMessage", "请在" + deadDate + "前完成缴费，逾期名额自动释放。");
            out.addProperty("isPayable", true);
            return out;
        });

        b.on("/alipay/aliprepayjson.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject a = byId(st, req.p("siteId"), req.p("applyId"));
            if (a == null) return msg("报名记录不存在");
            if (!"1".equals(s(a, "status"))) return msg("该报名无需缴费");
            JsonObject c = st.find("classes", s(a, "clazzId"));
            String order = "partner=\"" + req.p("siteId") + "\"&out_trade_no=\"" + s(a, "reserveNo") + "\"&subject=\""
                    + s(c, "name") + "\"&total_fee=\"" + s(c, "totalFees") + "\"&it_b_pay=\"" + s(a, "deadDate") + "\"";
            // In this stub, sign is the hex of the order string's Java hashCode, whereas an Alipay
            // order string with sign_type "RSA" carries an RSA signature of the order made with
            // the merchant's private key.
            return obj("paras", order + "&sign=\"" + Integer.toHexString(order.hashCode()) + "\"&sign_type=\"RSA\"");
        });

        b.on("/student/clazzStatus.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject out = new JsonObject();
            for (JsonObject o : b.store().list("applyStatuses")) out.addProperty(s(o, "code"), s(o, "name"));
            return out;
        });

        b.on("/student/clazzList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String words = req.p("keyWords").trim(), status = req.p("status");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject a : applies(st, req.p("siteId"), req.p("studentId"))) {
                JsonObject v = view(st, a, req.p("studentId"));
                if (!status.isEmpty() && !status.equals(s(v, "applyStatus"))) continue;
                if (!words.isEmpty() && !s(v, "name").contains(words) && !s(v, "classNo").contains(words)
                        && !s(v, "spelName").contains(words)) continue;
                rows.add(v);
            }
            return obj("content", b.page(rows, req));
        });

        b.on("/student/clazzView.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            JsonObject a = byId(st, req.p("siteId"), req.p("applyId"));
            if (a == null) { // opened from the timetable: by class
                JsonObject c = ManageApi.siteClass(st, req.p("siteId"), req.p("clazzId"));
                if (c == null) return msg("报名记录不存在");
                a = apply(st, c, req.p("studentId"));
                if (a == null) return MainApi.classView(st, c, req.p("studentId"));
            }
            if (!s(a, "studentId").equals(req.p("studentId"))) return msg("报名记录不存在");
            return view(st, a, req.p("studentId"));
        });

        b.on("/student/schedule.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            List<JsonObject> classes = new ArrayList<>();
            for (JsonObject a : applies(b.store(), req.p("siteId"), req.p("studentId"))) {
                if ("3".equals(s(a, "status"))) classes.add(b.store().find("classes", s(a, "clazzId")));
            }
            return schedule(b.store(), classes, req.p("currentDate"));
        });

        b.on("/teacher/schedule.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            String user = req.p("userId");
            boolean teacher = "1".equals(req.p("userType"));
            if (AccountApi.siteRow(b.store(), teacher ? "teachers" : "deans", req.p("siteId"), user) == null) {
                return msg("用户不存在");
            }
            List<JsonObject> classes = b.store().where("classes", c -> s(c, "siteId").equals(req.p("siteId"))
                    && (!teacher || user.equals(s(c, "masterTeacher")) || user.equals(s(c, "masterTeacher1"))));
            return schedule(b.store(), classes, req.p("currentDate"));
        });

        b.on("/student/stuActivityList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject sign : st.where("activitySignups", "userId", req.p("studentId"))) {
                JsonObject act = st.find("activities", s(sign, "activityId"));
                if (act == null || !s(act, "siteId").equals(req.p("siteId"))) continue;
                rows.add(obj("activityName", s(act, "activityName"), "siteName", s(act, "siteName"),
                        "actName", s(act, "actName"), "takeTime", s(sign, "takeTime")));
            }
            return obj("content", b.page(rows, req));
        });

        b.on("/teacher/techActivityList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject sign : st.where("activitySignups", "userId", req.p("userId"))) {
                JsonObject act = st.find("activities", s(sign, "activityId"));
                if (act == null || !s(act, "siteId").equals(req.p("siteId"))) continue;
                JsonObject row = Store.copy(act);
                row.addProperty("mobType", s(act, "mobtype"));
                row.addProperty("createTime", s(sign, "takeTime"));
                row.addProperty("applyNum", String.valueOf(st.where("activitySignups", o -> s(o, "activityId").equals(s(act, "id"))
                        && st.find("students", s(o, "userId")) != null).size()));
                rows.add(row);
            }
            return obj("content", b.page(rows, req));
        });
    }

    /** The student's application to a class: its row, or a paid one when listed in studentIds, or null. */
    static JsonObject apply(Store st, JsonObject clazz, String studentId) {
        for (JsonObject a : st.where("applies", "clazzId", s(clazz, "id"))) {
            if (s(a, "studentId").equals(studentId)) return a;
        }
        if (!Store.strings(clazz, "studentIds").contains(studentId)) return null;
        return obj("id", "ap-" + s(clazz, "id") + "-" + studentId, "siteId", s(clazz, "siteId"), "studentId", studentId,
                "clazzId", s(clazz, "id"), "status", "3", "reserveNo", "YY-" + s(clazz, "classNo") + "-" + studentId,
                "deadDate", s(clazz, "beginTime"));
    }

    /** Every application of a student in a site, in class order. */
    static List<JsonObject> applies(Store st, String siteId, String studentId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : st.where("classes", "siteId", siteId)) {
            JsonObject a = apply(st, c, studentId);
            if (a != null) out.add(a);
        }
        return out;
    }

    /** The application with this id in the site, or null. */
    static JsonObject byId(Store st, String siteId, String applyId) {
        JsonObject a = st.find("applies", applyId);
        if (a == null && applyId.startsWith("ap-")) { // "ap-<classId>-<studentId>"
            String[] p = applyId.split("-", 3);
            JsonObject c = p.length == 3 ? st.find("classes", p[1]) : null;
            a = c == null ? null : apply(st, c, p[2]);
        }
        return a != null && s(a, "siteId").equals(siteId) ? a : null;
    }

    /** A class as my classes read it: MainApi.classView plus applyId, applyStatus(Name), reserveNo and deadDate. */
    static JsonObject view(Store st, JsonObject apply, String studentId) {
        JsonObject v = MainApi.classView(st, st.find("classes", s(apply, "clazzId")), studentId);
        v.remove("studentIds");
        v.addProperty("applyId", s(apply, "id"));
        v.addProperty("applyStatus", s(apply, "status"));
        v.addProperty("applyStatusName", s(st.find("applyStatuses", "code", s(apply, "status")), "name"));
        v.addProperty("reserveNo", s(apply, "reserveNo"));
        v.addProperty("deadDate", s(apply, "deadDate"));
        return v;
    }

    /** The classes held on date (yyyy-MM-dd): within beginTime..endTime and on one of their weekDays (1 Monday .. 7 Sunday). */
    static JsonArray schedule(Store st, List<JsonObject> classes, String date) {
        JsonArray out = new JsonArray();
        LocalDate day;
        try {
            day = LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            return out;
        }
        for (JsonObject c : classes) {
            if (day.isBefore(LocalDate.parse(s(c, "beginTime"))) || day.isAfter(LocalDate.parse(s(c, "endTime")))
                    || !Store.strings(c, "weekDays").contains(String.valueOf(day.getDayOfWeek().getValue()))) continue;
            out.add(obj("clazzId", s(c, "id"), "clazzName", s(c, "name"), "degree", s(c, "degree"),
                    "term", s(st.find("terms", "resCode", s(c, "termCode")), "resName"), "year", s(c, "year"),
                    "spelName", s(st.find("specialties", s(c, "spelId")), "name"), "beginTime", s(c, "beginTime"),
                    "endTime", s(c, "endTime"), "timeable", s(c, "timeable")));
        }
        return out;
    }
}
