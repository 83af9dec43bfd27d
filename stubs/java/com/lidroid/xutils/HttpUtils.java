// Stand-in for xUtils 2 (com.lidroid.xutils) HttpUtils: real HTTP over java.net.HttpURLConnection, run on a
// background executor with the callbacks on the main thread, plus a small in-memory cache of GET answers.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    /** Cache expiry (ms) of GET answers for every instance that sets no expiry of its own. */
    private static volatile long defaultExpiry = 60 * 1000L;

    /** Key (route + full URL) to {time stored, body}; at most 100 entries. */
    private static final Map<String, Object[]> CACHE = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
            return size() > 100;
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HttpUtils");
        t.setDaemon(true);
        return t;
    });

    /** This instance's expiry in ms; -1 means the default. 0 means no caching at all. */
    private long currentExpiry = -1;

    public void configCurrentHttpCacheExpiry(long expiry) {
        currentExpiry = expiry;
    }

    /** Sets the default for all instances, this one included unless it has its own expiry. */
    public void configDefaultHttpCacheExpiry(long expiry) {
        defaultExpiry = expiry;
    }

    /**
     * Unlike xUtils, whose send is generic over the result type and returns an HttpHandler that
     * can cancel the request, this stub takes only a String callback and returns nothing, so a
     * started request cannot be stopped.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        final long expiry = currentExpiry >= 0 ? currentExpiry : defaultExpiry;
        final Handler main = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callBack.onStart();
        } else {
            main.post(callBack::onStart);
        }
        EXECUTOR.execute(() -> {
            try {
                String body = execute(method, url, params, expiry, callBack, main);
                main.post(() -> callBack.onSuccess(new ResponseInfo<>(body)));
            } catch (HttpException e) {
                main.post(() -> callBack.onFailure(e, e.getMessage()));
            }
        });
    }

    /** Runs the request on the calling thread. */
    public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params)
            throws HttpException {
        long expiry = currentExpiry >= 0 ? currentExpiry : defaultExpiry;
        return new ResponseStream(execute(method, url, params, expiry, null, null));
    }

    private static String execute(HttpRequest.HttpMethod method, String url, RequestParams params, long expiry,
                                  final RequestCallBack<String> callBack, Handler main) throws HttpException {
        if (params == null) {
            params = new RequestParams();
        }
        String query = params.getQueryString();
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        boolean cached = method == HttpRequest.HttpMethod.GET && expiry > 0;
        // The route is part of the key: the same URL through another proxy is another server.
        String key = System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort") + " " + fullUrl;
        if (cached) {
            synchronized (CACHE) {
                Object[] hit = CACHE.get(key);
                if (hit != null && System.currentTimeMillis() - (Long) hit[0] < expiry) {
                    return (String) hit[1];
                }
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (method == HttpRequest.HttpMethod.POST) {
                byte[] body;
                MultipartEntity entity = params.getBodyEntity();
                String form = params.getFormBody();
                if (entity != null) {
                    body = entity.toByteArray();
                    conn.setRequestProperty("Content-Type", entity.getContentType());
                } else if (form != null) {
                    body = form.getBytes("UTF-8");
                    if (!params.getHeaders().containsKey("Content-Type")) {
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    }
                } else {
                    body = new byte[0];
                }
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // onLoading is posted only once, after the whole body has been written, with total
                // equal to current; xUtils reports upload progress repeatedly while the bytes
                // move.
                progress(callBack, main, body.length, true);
            }
            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            byte[] bytes = in == null ? new byte[0] : readAll(in);
            String text = new String(bytes, "UTF-8");
            if (!ok) {
                throw new HttpException("HTTP " + code + " " + conn.getResponseMessage()
                        + (text.isEmpty() ? "" : ": " + text));
            }
            // Likewise, the download gets a single onLoading after the whole answer has been read,
            // not a series of progress reports.
            progress(callBack, main, bytes.length, false);
            if (cached) {
                synchronized (CACHE) {
                    CACHE.put(key, new Object[]{System.currentTimeMillis(), text});
                }
            }
            return text;
        } catch (IOException | RuntimeException e) {
            throw new HttpException(String.valueOf(e), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void progress(final RequestCallBack<String> callBack, Handler main, final long length,
                                 final boolean uploading) {
        if (callBack != null) {
            main.post(() -> callBack.onLoading(length, length, uploading));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
