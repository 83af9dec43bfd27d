// Stand-in for the organisation's HTTP API (test side): site setting, log-ins, registration, profile, password.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import static backend.Backend.msg;
import static backend.Store.obj;
import static backend.Store.s;

/** Accounts: students log in with name or ID number plus phone; deans and teachers with account (userKey) and password. */
public class AccountApi implements Module {

    @Override
    public void register(Backend b) {
        b.on("/common/setting.do", req -> {
            JsonObject org = b.store().org(req.p("siteId"));
            return org == null ? msg("机构不存在") : obj("idCardNeeds", Store.b(org, "idCardNeeds"));
        });

        b.on("/common/gradeList.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonArray out = new JsonArray();
            for (JsonObject g : b.store().bySite("grades", req.p("siteId"))) out.add(g);
            return out;
        });

        b.on("/student/login.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            String user = req.p("userName").trim(), phone = req.p("userPass").trim();
            if (user.isEmpty() || phone.isEmpty()) return msg("用户名和手机号码不能为空");
            for (JsonObject st : b.store().where("students", "siteId", req.p("siteId"))) {
                boolean who = user.equals(s(st, "name")) || user.equalsIgnoreCase(s(st, "cardNo"));
                if (who && phone.equals(s(st, "cellPhone"))) return student(b.store(), st);
            }
            return msg("用户名或手机号码错误");
        });

        b.on("/teacher/bspLogin.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            String key = "0".equals(req.p("userType")) ? "deans" : "1".equals(req.p("userType")) ? "teachers" : null;
            if (key == null) return msg("用户类型错误");
            if (req.p("userName").isEmpty() || req.p("userPass").isEmpty()) return msg("账号和密码不能为空");
            for (JsonObject u : b.store().where(key, "siteId", req.p("siteId"))) {
                if (req.p("userName").equals(s(u, "userKey")) && req.p("userPass").equals(s(u, "password"))) {
                    return staff(u);
                }
            }
            return msg("账号或密码错误");
        });

        b.on("/student/regist.do", req -> {
            JsonObject org = b.store().org(req.p("siteId"));
            if (org == null) return msg("机构不存在");
            String name = req.p("name").trim(), phone = req.p("cellPhone").trim(), card = req.p("cardNo").trim();
            String bad = check(req, name, phone);
            if (bad != null) return msg(bad);
            if (Store.b(org, "idCardNeeds") && card.isEmpty()) return msg("证件号码不能为空");
            if (grade(b.store(), req.p("siteId"), req.p("grade")) == null) return msg("请选择年级");
            for (JsonObject st : b.store().where("students", "siteId", req.p("siteId"))) {
                if (name.equals(s(st, "name")) && phone.equals(s(st, "cellPhone"))
                        || !card.isEmpty() && card.equalsIgnoreCase(s(st, "cardNo"))) {
                    return msg("该学生已注册");
                }
            }
            JsonObject st = obj("siteId", req.p("siteId"), "name", name, "cellPhone", phone, "cardNo", card,
                    "grade", req.p("grade"), "gender", "1".equals(req.p("gender")) ? "1" : "0",
                    "birthdayStr", req.p("birthday"), "source", "app");
            st.addProperty("stuNo", "XS" + b.store().nextId());
            return student(b.store(), b.store().add("students", st));
        });

        b.on("/student/studentView.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject st = siteRow(b.store(), "students", req.p("siteId"), req.p("studentId"));
            return st == null ? msg("学生不存在") : student(b.store(), st);
        });

        b.on("/student/editprofile.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject st = siteRow(b.store(), "students", req.p("siteId"), req.p("id"));
            if (st == null) return msg("学生不存在");
            String name = req.p("name").trim(), phone = req.p("cellPhone").trim(), card = req.p("cardNo").trim();
            String bad = check(req, name, phone);
            if (bad != null) return msg(bad);
            if (req.has("grade") && grade(b.store(), req.p("siteId"), req.p("grade")) == null) return msg("年级不存在");
            if (s(st, "cardNo").isEmpty() && !card.isEmpty()) {
                for (JsonObject o : b.store().where("students", "siteId", req.p("siteId"))) {
                    if (o != st && card.equalsIgnoreCase(s(o, "cardNo"))) return msg("证件号码已被使用");
                }
                st.addProperty("cardNo", card);
            }
            st.addProperty("name", name);
            st.addProperty("cellPhone", phone);
            st.addProperty("gender", "1".equals(req.p("gender")) ? "1" : "0");
            if (req.has("birthday")) st.addProperty("birthdayStr", req.p("birthday"));
            if (req.has("grade")) st.addProperty("grade", req.p("grade"));
            return obj("msg", "修改成功", "result", true);
        });

        b.on("/teacher/teachPassSet.do", req -> {
            if (b.siteError(req) != null) return b.siteError(req);
            JsonObject u = staffRow(b.store(), req.p("siteId"), req.p("userId"));
            if (u == null) return obj("ret", "OPERATE_FAIL", "msg", "用户不存在");
            if (!req.p("oldPass").equals(s(u, "password"))) return obj("ret", "OPERATE_FAIL", "msg", "原密码错误");
            if (req.p("newPass").isEmpty()) return obj("ret", "OPERATE_FAIL", "msg", "新密码不能为空");
            u.addProperty("password", req.p("newPass"));
            return obj("ret", "OPERATE_SUCCESS", "msg", "密码修改成功");
        });
    }

    /** The row of key with this id that belongs to the site, or null. */
    public static JsonObject siteRow(Store store, String key, String siteId, String id) {
        JsonObject o = store.find(key, id);
        return o != null && siteId.equals(s(o, "siteId")) ? o : null;
    }

    /** A teacher or dean of the site, or null. */
    public static JsonObject staffRow(Store store, String siteId, String id) {
        JsonObject o = siteRow(store, "teachers", siteId, id);
        return o != null ? o : siteRow(store, "deans", siteId, id);
    }

    /** A student as the app's XUser reads it (gradeName and genderName filled from the state). */
    public static JsonObject student(Store store, JsonObject st) {
        JsonObject o = Store.copy(st);
        for (String f : new String[]{"name", "cellPhone", "cardNo", "gender", "birthdayStr", "grade"}) {
            // A field stored as null (no ID number or birthday on record) answers null.
            o.add(f, st.has(f) && st.get(f).isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(s(st, f)));
        }
        JsonObject g = grade(store, s(st, "siteId"), s(st, "grade"));
        o.addProperty("gradeName", g == null ? "" : s(g, "resName"));
        o.addProperty("genderName", "1".equals(s(st, "gender")) ? "女" : "男");
        return o;
    }

    /** A dean or teacher as the app's Dean reads it (no password). */
    public static JsonObject staff(JsonObject u) {
        JsonObject o = Store.copy(u);
        o.remove("password");
        o.remove("rawPassword");
        return o;
    }

    private static JsonObject grade(Store store, String siteId, String code) {
        for (JsonObject g : store.bySite("grades", siteId)) if (s(g, "resCode").equals(code)) return g;
        return null;
    }

    private static String check(Req req, String name, String phone) {
        if (name.isEmpty()) return "姓名不能为空";
        if (phone.isEmpty()) return "手机号码不能为空";
        if (!phone.matches("1\\d{10}")) return "手机号码格式不正确";
        String day = req.p("birthday");
        if (!day.isEmpty() && !day.matches("\\d{4}-\\d{2}-\\d{2}")) return "出生日期格式不正确";
        return null;
    }
}
