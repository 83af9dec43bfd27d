// Stand-in for the organisation's HTTP API (test side): main screen, portal activities, open classes and filter lists.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Backend.msg;
import static backend.Store.obj;
import static backend.Store.s;

/** Banners, reminders, version, portal activities and their pages, the open-class list and its filter lists. */
public class MainApi implements Module {

    @Override
    public void register(Backend b) {
        b.on("/front/bannerList.do", req -> list(b, req, "banners"));
        b.on("/common/areaList.do", req -> list(b, req, "areas"));
        b.on("/common/termList.do", req -> list(b, req, "terms"));
        b.on("/common/specialtyList.do", req -> list(b, req, "specialties"));

        b.on("/common/weekList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject out = new JsonObject();
            for (JsonObject w : b.store().bySite("weeks", req.p("siteId"))) out.addProperty(s(w, "code"), s(w, "name"));
            return out;
        });

        b.on("/common/yearList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonArray out = new JsonArray();
            for (JsonObject y : b.store().bySite("years", req.p("siteId"))) out.add(s(y, "year"));
            return out;
        });

        b.on("/front/remindList.do", req -> reminders(b, req, "students", req.p("studentId")));
        b.on("/front/remindListForTeacher.do", req -> reminders(b, req, "teachers", req.p("teacherId")));

        b.on("/front/version.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            if (!req.p("srcDevice").isEmpty() && !"Android".equalsIgnoreCase(req.p("srcDevice"))) {
                return msg("不支持的设备类型");
            }
            return b.store().root.getAsJsonObject("version");
        });

        b.on("/portal/activityList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            return obj("content", b.page(b.store().where("activities", "siteId", req.p("siteId")), req));
        });

        // The portal's log-in from an activity row: username (GBK) and password = a student's name and phone, or a
        // teacher's or dean's name and mobile; on to goUrl when they match.
        b.on("/login_commit.do", req -> {
            String name = req.p("username", Charset.forName("GBK")), password = req.p("password");
            for (String[] key : new String[][]{{"students", "cellPhone"}, {"teachers", "mobile"}, {"deans", "mobile"}}) {
                if (!b.store().where(key[0], o -> s(o, "name").equals(name) && !password.isEmpty()
                        && s(o, key[1]).equals(password)).isEmpty()) {
                    return Backend.redirect(req.p("goUrl"));
                }
            }
            return Backend.html(403, "登录失败", "<p>用户名或密码错误</p>");
        });

        // An activity's page: /portal/act/<id>.html.
        b.on("/portal/act/", req -> {
            JsonObject a = b.store().find("activities", req.path.replaceAll(".*/([^/]*)\\.html$", "$1"));
            if (a == null) return null;
            return Backend.html(200, s(a, "activityName"), "<h1>" + s(a, "activityName") + "</h1><p>" + s(a, "actName")
                    + "</p><p>" + s(a, "siteName") + "</p><p>" + s(a, "startDate") + " 至 " + s(a, "endDate") + "</p>");
        });

        b.on("/front/clazzList.do", req -> {
            JsonObject org = b.store().org(req.p("siteId"));
            if (org == null) return msg("机构不存在");
            Store st = b.store();
            String area = req.p("area"), term = req.p("term"), spel = req.p("spelId"), week = req.p("weekDay");
            String grade = req.p("grade"), words = req.p("keyWords").trim();
            List<JsonObject> rows = st.where("classes", c -> {
                if (!s(c, "siteId").equals(req.p("siteId")) || !"1".equals(s(c, "isDistToNet"))) return false;
                if (!area.isEmpty() && !area.equals(s(c, "areaCode"))) return false;
                if (!term.isEmpty() && !term.equals(s(c, "termCode"))) return false;
                if (!spel.isEmpty() && !spel.equals(s(c, "spelId"))
                        && !spel.equals(s(st.find("specialties", s(c, "spelId")), "parentId"))) return false;
                if (!week.isEmpty() && !Store.strings(c, "weekDays").contains(week)) return false;
                if (!grade.isEmpty() && (grade.compareTo(s(c, "minGrade")) < 0 || grade.compareTo(s(c, "maxGrade")) > 0)) {
                    return false;
                }
                JsonObject sp = st.find("specialties", s(c, "spelId"));
                return words.isEmpty() || s(c, "name").contains(words) || s(c, "classNo").contains(words)
                        || s(sp, "name").contains(words);
            });
            JsonArray content = b.page(rows, req);
            for (int i = 0; i < content.size(); i++) {
                JsonObject c = content.get(i).getAsJsonObject();
                content.set(i, classView(st, c, req.p("studentId")));
            }
            return obj("params", obj("isRandom", Store.b(org, "isRandom"), "isAfterRandom", Store.b(org, "isAfterRandom")),
                    "content", content);
        });
    }

    /**
     * A class as MyClass reads it, names filled from the state: area, term, spelName, degree kept,
     * masterTeacherName(1), statusName/frontStatusName (list "classStatuses"), classDate, appNum /
     * netApplyNum (enrolled studentIds), queuingNum (enrolled beyond amount) and applyable for studentId
     * (recruiting, not enrolled, not full unless the lottery is open).
     */
    public static JsonObject classView(Store st, JsonObject row, String studentId) {
        JsonObject c = Store.copy(row);
        c.addProperty("area", s(st.find("areas", "resCode", s(row, "areaCode")), "resName"));
        c.addProperty("term", s(st.find("terms", "resCode", s(row, "termCode")), "resName"));
        c.addProperty("spelName", s(st.find("specialties", s(row, "spelId")), "name"));
        c.addProperty("masterTeacherName", s(st.find("teachers", s(row, "masterTeacher")), "name"));
        c.addProperty("masterTeacherName1", s(st.find("teachers", s(row, "masterTeacher1")), "name"));
        JsonObject status = st.find("classStatuses", "code", s(row, "status"));
        c.addProperty("statusName", s(status, "name"));
        c.addProperty("frontStatusName", s(status, "frontName"));
        c.addProperty("classDate", s(row, "beginTime") + "至" + s(row, "endTime"));
        List<String> enrolled = Store.strings(row, "studentIds");
        int amount = Integer.parseInt(s(row, "amount").isEmpty() ? "0" : s(row, "amount"));
        c.addProperty("appNum", String.valueOf(enrolled.size()));
        c.addProperty("netApplyNum", String.valueOf(enrolled.size()));
        c.addProperty("queuingNum", String.valueOf(Math.max(0, enrolled.size() - amount)));
        c.addProperty("applyable", "1".equals(s(row, "status")) && (enrolled.size() < amount || lotteryOpen(st, row))
                && (studentId == null || !enrolled.contains(studentId)));
        return c;
    }

    /** Whether the class's organisation fills its classes by a lottery not yet drawn (isRandom, not isAfterRandom). */
    static boolean lotteryOpen(Store st, JsonObject clazz) {
        JsonObject org = st.org(s(clazz, "siteId"));
        return Store.b(org, "isRandom") && !Store.b(org, "isAfterRandom");
    }

    /** Adds an unread reminder (remindType "notice", "work", "sign", "comment", ...) for a user id. */
    public static void remind(Store st, String userId, String remindType) {
        st.add("reminders", obj("userId", userId, "remindType", remindType, "read", false));
    }

    /** Marks a user's reminders of one type read (when the user opens that list). */
    public static void markRead(Store st, String userId, String remindType) {
        for (JsonObject r : st.where("reminders", "userId", userId)) {
            if (remindType.equals(s(r, "remindType"))) r.addProperty("read", true);
        }
    }

    private static Object list(Backend b, Req req, String key) {
        if (b.siteError(req) != null) return b.siteError(req);
        JsonArray out = new JsonArray();
        for (JsonObject o : b.store().bySite(key, req.p("siteId"))) out.add(o);
        return out;
    }

    /** One {remindType, remindNum} per type the user has reminders of; remindNum counts the unread ones. */
    private static Object reminders(Backend b, Req req, String userKey, String userId) {
        if (b.siteError(req) != null) return b.siteError(req);
        if (AccountApi.siteRow(b.store(), userKey, req.p("siteId"), userId) == null) return msg("用户不存在");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject r : b.store().where("reminders", "userId", userId)) {
            counts.merge(s(r, "remindType"), Store.b(r, "read") ? 0 : 1, Integer::sum);
        }
        JsonArray out = new JsonArray();
        counts.forEach((type, n) -> out.add(obj("remindType", type, "remindNum", String.valueOf(n))));
        return out;
    }
}
