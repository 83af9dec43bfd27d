// Stand-in for the organisation's HTTP API (test side): the IM endpoints. Tokens are signed with the application
// secret the IM service shares (the IM stand-in, stubs/java/io/rong/imlib/RongIMClient, checks them the same way);
// a class is an IM group whose members are its teachers and students.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static backend.Store.obj;
import static backend.Store.s;

/** /im/getToken.do, /im/userGroupList.do, /im/groupUserList.do. */
public class ImApi implements Module {

    /** The IM application's secret, shared with the IM service. */
    static final String APP_SECRET = "brarolix-im-app-secret";

    @Override
    public void register(Backend b) {
        // siteId, userId -> {code: "200", token} | {code: "404", msg}
        b.on("/im/getToken.do", req -> {
            JsonObject user = user(b.store(), req.p("siteId"), req.p("userId"));
            if (user == null) return obj("code", "404", "msg", "用户不存在");
            return obj("code", "200", "userId", s(user, "id"), "token", token(s(user, "id")));
        });

        // siteId, userId -> {code: "200", result: [{groupId, groupName}]}: the classes the user studies in or
        // teaches; a dean's: every class of the site.
        b.on("/im/userGroupList.do", req -> {
            Store st = b.store();
            String siteId = req.p("siteId"), userId = req.p("userId");
            JsonObject user = user(st, siteId, userId);
            if (user == null) return obj("code", "404", "msg", "用户不存在", "result", new JsonArray());
            boolean dean = st.find("deans", userId) != null;
            JsonArray out = new JsonArray();
            for (JsonObject c : st.where("classes", "siteId", siteId)) {
                if (dean || teachers(c).contains(userId) || Store.strings(c, "studentIds").contains(userId)) {
                    out.add(obj("groupId", s(c, "id"), "groupName", s(c, "name")));
                }
            }
            return obj("code", "200", "result", out);
        });

        // siteId, groupId -> {code: "200", result: [{userId, userName, userType}]}: teachers first, then students.
        b.on("/im/groupUserList.do", req -> {
            Store st = b.store();
            JsonObject c = st.find("classes", req.p("groupId"));
            if (c == null || !s(c, "siteId").equals(req.p("siteId"))) {
                return obj("code", "404", "msg", "群组不存在", "result", new JsonArray());
            }
            JsonArray out = new JsonArray();
            for (String id : teachers(c)) {
                JsonObject t = st.find("teachers", id);
                if (t != null) out.add(obj("userId", id, "userName", s(t, "name"), "userType", "teacher"));
            }
            for (String id : Store.strings(c, "studentIds")) {
                JsonObject u = st.find("students", id);
                if (u != null) out.add(obj("userId", id, "userName", s(u, "name"), "userType", "student"));
            }
            return obj("code", "200", "result", out);
        });
    }

    /** The student, teacher or dean of the site with this id, or null. */
    private static JsonObject user(Store st, String siteId, String userId) {
        for (String key : new String[]{"students", "teachers", "deans"}) {
            JsonObject u = st.find(key, userId);
            if (u != null && s(u, "siteId").equals(siteId)) return u;
        }
        return null;
    }

    private static List<String> teachers(JsonObject c) {
        List<String> out = new ArrayList<>();
        for (String f : new String[]{"masterTeacher", "masterTeacher1"}) {
            if (!s(c, f).isEmpty()) out.add(s(c, f));
        }
        return out;
    }

    /** hex(userId) + "." + hex(HMAC-SHA256(APP_SECRET, userId)). */
    static String token(String userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(userId.getBytes(StandardCharsets.UTF_8)) + "."
                    + hex(mac.doFinal(userId.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
