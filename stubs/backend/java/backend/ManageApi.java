// Stand-in for the organisation's HTTP API (test side): the classes a teacher or dean manages, a class's detail and roll.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static backend.Backend.msg;
import static backend.Store.obj;
import static backend.Store.s;

/** /teacher/bspClazzList.do, /teacher/clazzView.do and /teacher/clazzStudentList.do. */
public class ManageApi implements Module {

    @Override
    public void register(Backend b) {
        // A dean (userType 0) sees every class of the site; a teacher (userType 1 or none) the classes
        // he or she is master teacher (masterTeacher or masterTeacher1) of. Filters as on /front/clazzList.do.
        b.on("/teacher/bspClazzList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            Store st = b.store();
            String site = req.p("siteId"), user = req.p("userId");
            boolean dean = "0".equals(req.p("userType"));
            if (dean ? AccountApi.siteRow(st, "deans", site, user) == null
                    : AccountApi.siteRow(st, "teachers", site, user) == null) {
                return msg("用户不存在");
            }
            String area = req.p("area"), year = req.p("year"), term = req.p("term"), spel = req.p("spelId");
            String week = req.p("weekDay"), dept = req.p("deptId"), words = req.p("keyWords").trim();
            List<JsonObject> rows = st.where("classes", c -> {
                if (!s(c, "siteId").equals(site)) return false;
                if (!dean && !user.equals(s(c, "masterTeacher")) && !user.equals(s(c, "masterTeacher1"))) return false;
                if (!area.isEmpty() && !area.equals(s(c, "areaCode"))) return false;
                if (!year.isEmpty() && !year.equals(s(c, "year"))) return false;
                if (!term.isEmpty() && !term.equals(s(c, "termCode"))) return false;
                if (!dept.isEmpty() && !dept.equals(site)) return false;
                if (!spel.isEmpty() && !spel.equals(s(c, "spelId"))
                        && !spel.equals(s(st.find("specialties", s(c, "spelId")), "parentId"))) return false;
                if (!week.isEmpty() && !Store.strings(c, "weekDays").contains(week)) return false;
                JsonObject sp = st.find("specialties", s(c, "spelId"));
                return words.isEmpty() || s(c, "name").contains(words) || s(c, "classNo").contains(words)
                        || s(sp, "name").contains(words);
            });
            JsonArray content = b.page(rows, req);
            for (int i = 0; i < content.size(); i++) {
                content.set(i, view(st, content.get(i).getAsJsonObject()));
            }
            return obj("content", content);
        });

        b.on("/teacher/clazzView.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject c = siteClass(b.store(), req.p("siteId"), req.p("id"));
            return c == null ? msg("班级不存在") : view(b.store(), c);
        });

        b.on("/teacher/clazzStudentList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject c = siteClass(b.store(), req.p("siteId"), req.p("classId"));
            if (c == null) return msg("班级不存在");
            JsonArray out = new JsonArray();
            for (JsonObject stu : students(b.store(), c)) {
                out.add(obj("studentName", s(stu, "name"), "studentId", s(stu, "id"), "studentPhone", s(stu, "cellPhone")));
            }
            return out;
        });
    }

    /** The class with this id in the site, or null. */
    static JsonObject siteClass(Store st, String siteId, String id) {
        JsonObject c = st.find("classes", id);
        return c != null && siteId.equals(s(c, "siteId")) ? c : null;
    }

    /** The enrolled students (studentIds) of a class, in that order. */
    static List<JsonObject> students(Store st, JsonObject clazz) {
        List<String> ids = Store.strings(clazz, "studentIds");
        List<JsonObject> out = st.where("students", o -> ids.contains(s(o, "id")));
        out.sort((x, y) -> ids.indexOf(s(x, "id")) - ids.indexOf(s(y, "id")));
        return out;
    }

    /** A class as the management screens read it: MainApi.classView plus payNum (students whose application is paid) and signNum (check-ins held). */
    static JsonObject view(Store st, JsonObject row) {
        JsonObject c = MainApi.classView(st, row, null);
        c.remove("studentIds");
        int paid = 0;
        for (String id : Store.strings(row, "studentIds")) {
            if ("3".equals(s(ClassApi.apply(st, row, id), "status"))) paid++;
        }
        c.addProperty("payNum", String.valueOf(paid));
        c.addProperty("signNum", String.valueOf(st.where("signs", "clazzId", s(row, "id")).size()));
        return c;
    }
}
