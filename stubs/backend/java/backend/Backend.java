// Stand-in for the organisation's HTTP API and the province/city/organisation directory (test side):
// a small in-memory HTTP server that answers by path, whatever host was asked.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Start with {@link #start(int)}; state comes from the seed file (system property backend.seed,
 * default stubs/backend/seed.json under the working directory). In the seed, "${url}" stands for
 * this server's URL and "${host}" for its host:port.
 */
public class Backend {

    /** One endpoint. Return a JsonElement/POJO (sent as JSON), a String (sent as is) or a {@link Raw}. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** Bytes with their content type, e.g. a stored file; for a browser, a status and a Location to go on to. */
    public static class Raw {
        final byte[] data;
        final String type;
        int code = 200;
        String location;

        public Raw(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    /** A plain HTML page for a browser. */
    public static Raw html(int code, String title, String body) {
        Raw r = new Raw(("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        r.code = code;
        return r;
    }

    /** Sends the browser on to location (302). */
    public static Raw redirect(String location) {
        Raw r = new Raw(new byte[0], "text/plain; charset=utf-8");
        r.code = 302;
        r.location = location;
        return r;
    }

    /** The endpoint modules, one line each. Add yours here. */
    private static Module[] modules() {
        return new Module[]{
                new DirectoryApi(),
                new AccountApi(),
                new MainApi(),
                new ManageApi(),
                new CheckinApi(),
                new NoticeApi(),
                new CommentApi(),
                new ClassApi(),
                new HomeworkApi(),
                new ImApi(),
        };
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    public static final int DEFAULT_PAGE_SIZE = 10;

    private final HttpServer server;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private String seedText;
    private Store store;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private volatile boolean verbose;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        for (Module m : modules()) m.register(this);
    }

    /** Starts a server on port (0 = any free port) with fresh state from the seed. */
    public static Backend start(int port) {
        try {
            Backend b = new Backend(port);
            b.server.start();
            b.reset();
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", also the appApi of every organisation. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Reloads the seed: fresh state, default page size. */
    public synchronized void reset() {
        try {
            if (seedText == null) {
                String path = System.getProperty("backend.seed", "stubs/backend/seed.json");
                seedText = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot read the seed", e);
        }
        store = new Store(seedText.replace("${url}", url()).replace("${host}", "127.0.0.1:" + port()));
        for (JsonObject f : store.list("files")) {
            store.files.put(Store.s(f, "name"), png(Integer.parseInt(Store.s(f, "width")),
                    Integer.parseInt(Store.s(f, "height")), Integer.parseInt(Store.s(f, "color").substring(1), 16)));
            store.fileTypes.put(Store.s(f, "name"), "image/png");
        }
        pageSize = DEFAULT_PAGE_SIZE;
    }

    public void stop() {
        server.stop(0);
    }

    /** The current state (replaced by every reset). */
    public Store store() {
        return store;
    }

    /** Registers the handler of a path such as "/student/login.do", or of every path under one ending in "/". */
    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    /** Sets the rows per page of every paged list until the next reset. */
    public synchronized void pageSize(int n) {
        pageSize = n;
    }

    /** Page pageNo (1-based, default 1) of rows, as an array of copies with RNUM = row number. */
    public JsonArray page(List<JsonObject> rows, Req req) {
        int pageNo = Math.max(1, req.i("pageNo", 1));
        JsonArray out = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(rows.size(), pageNo * pageSize); i++) {
            JsonObject o = Store.copy(rows.get(i));
            o.addProperty("RNUM", i + 1);
            out.add(o);
        }
        return out;
    }

    /** The error answer the screens check: {"msg": text, "result": false}. */
    public static JsonObject msg(String text) {
        return Store.obj("msg", text, "result", false);
    }

    /** The error answer for an unknown siteId, or null when the site exists. */
    public JsonObject siteError(Req req) {
        return store.org(req.p("siteId")) == null ? msg("机构不存在") : null;
    }

    /** Stores an uploaded file; returns the URL that serves it back. */
    public String saveFile(Req.Upload f) {
        String name = store.nextId() + "-" + f.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        store.files.put(name, f.data);
        store.fileTypes.put(name, f.contentType);
        return url() + "/files/" + name;
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        String path = ex.getRequestURI().getPath();
        try (InputStream in = ex.getRequestBody()) {
            Req req = new Req(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), in.readAllBytes());
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
            Object result;
            synchronized (this) {
                Handler h = routes.get(path);
                if (h == null && path.startsWith("/app/")) h = routes.get(path.substring(4)); // XURL.BASE_URL_2 form
                if (h == null) h = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
                if (h != null) {
                    result = h.handle(req);
                } else if (path.startsWith("/files/") && store.files.containsKey(path.substring(7))) {
                    result = new Raw(store.files.get(path.substring(7)), store.fileTypes.get(path.substring(7)));
                } else {
                    result = null;
                }
            }
            if (result == null) {
                code = 404;
                type = "text/plain; charset=utf-8";
                out = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof Raw) {
                out = ((Raw) result).data;
                type = ((Raw) result).type;
                code = ((Raw) result).code;
                if (((Raw) result).location != null) ex.getResponseHeaders().set("Location", ((Raw) result).location);
            } else if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            type = "text/plain; charset=utf-8";
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            e.printStackTrace();
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A solid-colour PNG (placeholder art for seed images). */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) raw.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(png, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                    (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** Runs the server alone: java backend.Backend [port]. Prints its URL and each request. */
    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        b.verbose = true;
        System.out.println(b.url());
    }
}
