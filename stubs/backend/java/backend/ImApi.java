// Stand-in for the organisation's HTTP API (test side): the IM endpoints, and the IM service's own (messages and
// conversations, which the IM stand-in, stubs/java/io/rong/imlib/RongIMClient, reads and sends at its service
// address). Tokens are signed with the application secret the IM service shares (RongIMClient checks them the same
// way); a class is an IM group whose members are its teachers and students, and a dean belongs to every class of the site.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static backend.Store.obj;
import static backend.Store.s;

/**
 * /im/getToken.do, /im/userGroupList.do, /im/groupUserList.do; the IM service's /im/sendMessage.do,
 * /im/messageList.do and /im/conversationList.do, each called with the user's token. Messages live in the list
 * "imMessages" (id, type private|group, targetId, senderUserId, objectName, content, imageUri, sentTime).
 */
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
            JsonArray out = new JsonArray();
            for (JsonObject c : groups(st, user)) out.add(obj("groupId", s(c, "id"), "groupName", s(c, "name")));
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

        // token, type, targetId, objectName, content (text) | picture (base64) + pictureName -> {code: "200", message}
        b.on("/im/sendMessage.do", req -> {
            Store st = b.store();
            JsonObject me = tokenUser(st, req.p("token"));
            if (me == null) return obj("code", "401", "msg", "token无效");
            if (!reaches(st, me, req.p("type"), req.p("targetId"))) return obj("code", "404", "msg", "会话不存在");
            JsonObject m = obj("type", req.p("type"), "targetId", req.p("targetId"), "senderUserId", s(me, "id"),
                    "objectName", req.p("objectName"), "content", req.p("content"), "imageUri", "",
                    "sentTime", System.currentTimeMillis());
            if (req.has("picture")) {
                String name = req.p("pictureName");
                String type = URLConnection.guessContentTypeFromName(name);
                m.addProperty("imageUri", b.saveFile(new Req.Upload("picture", name, type == null ? "image/jpeg" : type,
                        Base64.getDecoder().decode(req.p("picture")))));
            }
            return obj("code", "200", "message", st.add("imMessages", m));
        });

        // token, type, targetId -> {code: "200", result: the conversation's messages, oldest first}
        b.on("/im/messageList.do", req -> {
            Store st = b.store();
            JsonObject me = tokenUser(st, req.p("token"));
            if (me == null) return obj("code", "401", "msg", "token无效");
            String type = req.p("type"), target = req.p("targetId");
            if (!reaches(st, me, type, target)) return obj("code", "404", "msg", "会话不存在");
            JsonArray out = new JsonArray();
            for (JsonObject m : st.list("imMessages")) {
                if (type.equals(s(m, "type")) && target.equals(peer(m, s(me, "id")))) out.add(seenBy(m, s(me, "id")));
            }
            return obj("code", "200", "result", out);
        });

        // token -> {code: "200", result: the latest message of each of the user's conversations, newest first}: the
        // private ones the user is a party to, the groups the user belongs to.
        b.on("/im/conversationList.do", req -> {
            Store st = b.store();
            JsonObject me = tokenUser(st, req.p("token"));
            if (me == null) return obj("code", "401", "msg", "token无效");
            String id = s(me, "id");
            List<String> groups = new ArrayList<>();
            for (JsonObject c : groups(st, me)) groups.add(s(c, "id"));
            Map<String, JsonObject> latest = new LinkedHashMap<>();
            List<JsonObject> all = st.list("imMessages");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject m = all.get(i);
                String peer = peer(m, id);
                if ("group".equals(s(m, "type")) ? groups.contains(peer) : peer != null) {
                    latest.putIfAbsent(s(m, "type") + "/" + peer, seenBy(m, id));
                }
            }
            JsonArray out = new JsonArray();
            latest.values().forEach(out::add);
            return obj("code", "200", "result", out);
        });
    }

    /** The classes (groups) a user belongs to: those taught or studied in; a dean's, every class of the site. */
    private static List<JsonObject> groups(Store st, JsonObject user) {
        String id = s(user, "id");
        boolean dean = st.find("deans", id) != null;
        return st.where("classes", c -> s(c, "siteId").equals(s(user, "siteId"))
                && (dean || teachers(c).contains(id) || Store.strings(c, "studentIds").contains(id)));
    }

    /** The user a token was issued to, or null. */
    private static JsonObject tokenUser(Store st, String token) {
        int dot = token.indexOf('.');
        if (dot <= 0 || token.substring(0, dot).length() % 2 != 0) return null;
        byte[] id = new byte[dot / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16);
        String userId = new String(id, StandardCharsets.UTF_8);
        if (!token(userId).equals(token)) return null;
        return anyUser(st, userId);
    }

    /** Whether the user may write to and read a conversation: a group he or she belongs to, or another user. */
    private static boolean reaches(Store st, JsonObject me, String type, String target) {
        if ("group".equals(type)) return groups(st, me).contains(st.find("classes", target));
        return "private".equals(type) && !target.equals(s(me, "id")) && anyUser(st, target) != null;
    }

    /** The conversation a message belongs to for userId: a group's id, the other party of a private one, or null. */
    private static String peer(JsonObject m, String userId) {
        if (!"private".equals(s(m, "type"))) return s(m, "targetId");
        if (s(m, "senderUserId").equals(userId)) return s(m, "targetId");
        return s(m, "targetId").equals(userId) ? s(m, "senderUserId") : null;
    }

    /** A message as userId reads it: targetId is the conversation (for a private one, the other party). */
    private static JsonObject seenBy(JsonObject m, String userId) {
        JsonObject o = Store.copy(m);
        o.addProperty("targetId", peer(m, userId));
        return o;
    }

    /** The student, teacher or dean of the site with this id, or null. */
    private static JsonObject user(Store st, String siteId, String userId) {
        JsonObject u = anyUser(st, userId);
        return u != null && s(u, "siteId").equals(siteId) ? u : null;
    }

    /** The student, teacher or dean with this id, of any site, or null. */
    private static JsonObject anyUser(Store st, String userId) {
        for (String key : new String[]{"students", "teachers", "deans"}) {
            JsonObject u = st.find(key, userId);
            if (u != null) return u;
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
