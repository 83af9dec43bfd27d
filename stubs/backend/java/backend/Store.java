// Stand-in for the organisation's database (test side): in-memory state loaded from stubs/backend/seed.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The server's state. Every top-level array of objects in the seed becomes a list of JsonObjects
 * under its key ("students", "classes", ...); any other top-level value stays in {@link #root}.
 * Rows link by their "id" (or a named field). Items of shared lists with an empty siteId belong
 * to every site (see {@link #bySite}).
 */
public class Store {
    public final JsonObject root = new JsonObject();
    private final Map<String, List<JsonObject>> lists = new LinkedHashMap<>();
    /** Stored file bytes by name, served at /files/name (see Backend.saveFile). */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileTypes = new LinkedHashMap<>();
    private int nextId = 1000;

    Store(String seedText) {
        JsonObject seed = JsonParser.parseString(seedText).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray() && allObjects(v.getAsJsonArray())) {
                List<JsonObject> l = list(e.getKey());
                for (JsonElement x : v.getAsJsonArray()) l.add(x.getAsJsonObject());
            } else {
                root.add(e.getKey(), v);
            }
        }
    }

    private static boolean allObjects(JsonArray a) {
        for (JsonElement x : a) if (!x.isJsonObject()) return false;
        return true;
    }

    /** The live list under key (created empty when the seed has none). */
    public List<JsonObject> list(String key) {
        return lists.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** The rows of key that match. */
    public List<JsonObject> where(String key, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(key)) if (p.test(o)) out.add(o);
        return out;
    }

    /** The rows of key whose field equals value. */
    public List<JsonObject> where(String key, String field, String value) {
        return where(key, o -> value.equals(s(o, field)));
    }

    /** The rows of key for a site: siteId equal, or empty (shared). */
    public List<JsonObject> bySite(String key, String siteId) {
        return where(key, o -> s(o, "siteId").isEmpty() || s(o, "siteId").equals(siteId));
    }

    /** The first row of key whose field equals value, or null. */
    public JsonObject find(String key, String field, String value) {
        for (JsonObject o : list(key)) if (value != null && value.equals(s(o, field))) return o;
        return null;
    }

    /** The row of key with this id, or null. */
    public JsonObject find(String key, String id) {
        return find(key, "id", id);
    }

    /** A fresh id, unique over the whole store. */
    public String nextId() {
        return String.valueOf(nextId++);
    }

    /** Adds a row to key, giving it a fresh "id" when it has none; returns it. */
    public JsonObject add(String key, JsonObject row) {
        if (s(row, "id").isEmpty()) row.addProperty("id", nextId());
        list(key).add(row);
        return row;
    }

    /** The organisation whose uuid (the siteId the app sends) is given, or null. */
    public JsonObject org(String siteId) {
        return find("organizations", "uuid", siteId);
    }

    /** A field as text: "" when absent or null, the plain value for numbers and booleans. */
    public static String s(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A field as a boolean (true, "true" or "1"). */
    public static boolean b(JsonObject o, String field) {
        String v = s(o, field);
        return v.equals("true") || v.equals("1");
    }

    /** The strings of an array field (or of a comma-separated text field). */
    public static List<String> strings(JsonObject o, String field) {
        List<String> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(field);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        } else {
            for (String x : e.getAsString().split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        }
        return out;
    }

    /** A deep copy, for answers that add or drop fields without touching the state. */
    public static JsonObject copy(JsonObject o) {
        return o.deepCopy();
    }

    /** Builds an object from key/value pairs: obj("msg", "x", "result", false). */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = String.valueOf(kv[i]);
            if (v == null) o.add(k, null);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Boolean) o.add(k, new JsonPrimitive((Boolean) v));
            else if (v instanceof Number) o.add(k, new JsonPrimitive((Number) v));
            else o.addProperty(k, String.valueOf(v));
        }
        return o;
    }
}
