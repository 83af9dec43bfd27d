// Stand-in for the IM SDK's client (io.rong.imlib.RongIMClient). connect checks the token the app server (stubs/backend
// ImApi, /im/getToken.do) issued and learns its user from it. Messages and conversations live with the IM service, whose
// stand-in is the backend's ImApi at SERVICE (reached, like the app's fixed hosts, through http.proxyHost/proxyPort in
// runs and tests); calls to it run off the main thread and answer on it. Only push events stay on the phone (rong_im.db).
package io.rong.imlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

public class RongIMClient {

    /**
     * The application's secret, known to the IM service and to the app server that issues tokens. A token is
     * hex(userId) + "." + hex(HMAC-SHA256(secret, userId)).
     */
    static final String APP_SECRET = "brarolix-im-app-secret";

    public enum ErrorCode {
        /** connect before RongIM.init. */
        NOT_INIT,
        /** The local store (push events) could not be opened. */
        STORE_ERROR,
        /** The IM service could not be reached, or refused the call. */
        NETWORK_ERROR
    }

    /** The answer of a call to the IM service, on the main thread. */
    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T result);

        public abstract void onError(ErrorCode errorCode);
    }

    /** The IM service's address (its stand-in: the backend's ImApi). */
    static final String SERVICE = "http://api.im-service.example";

    public static abstract class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** One thread for the calls to the service, so that they run in the order they were made. */
    private static final ExecutorService CALLS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rong-im");
        t.setDaemon(true);
        return t;
    });

    private final String currentUserId;
    private final String token;
    private final Store store;

    private RongIMClient(String currentUserId, String token, Store store) {
        this.currentUserId = currentUserId;
        this.token = token;
        this.store = store;
    }

    /**
     * Checks the token and answers on the main thread: onSuccess with the token's user and the connected client,
     * onTokenIncorrect for a token the server did not issue.
     */
    public static void connect(Context context, final String token, final ConnectCallback callback,
                               final Connected connected) {
        final String userId = userIdOf(token);
        RongIMClient client = null;
        ErrorCode error = null;
        if (context == null) {
            error = ErrorCode.NOT_INIT;
        } else if (userId != null) {
            try {
                client = new RongIMClient(userId, token, Store.get(context));
            } catch (RuntimeException e) {
                error = ErrorCode.STORE_ERROR;
            }
        }
        final RongIMClient c = client;
        final ErrorCode e = error;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (e != null) {
                    callback.onError(e);
                } else if (c == null) {
                    callback.onTokenIncorrect();
                } else {
                    connected.onConnected(c);
                    callback.onSuccess(userId);
                }
            }
        });
    }

    /** Told of the new client before the caller's onSuccess runs. */
    public interface Connected {
        void onConnected(RongIMClient client);
    }

    /** The user a token was issued to, or null when the token is not one the server signed. */
    static String userIdOf(String token) {
        if (token == null) {
            return null;
        }
        int dot = token.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        String userId;
        try {
            userId = new String(unhex(token.substring(0, dot)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return !userId.isEmpty() && hex(hmac(userId)).equals(token.substring(dot + 1)) ? userId : null;
    }

    private static byte[] hmac(String userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(userId.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException(s);
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Records that the user opened the push notification pushId. */
    public void recordNotificationEvent(String pushId) {
        ContentValues v = new ContentValues();
        v.put("pushId", pushId);
        v.put("userId", currentUserId);
        v.put("time", System.currentTimeMillis());
        store.db.insert("push_event", null, v);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** Sends a message from the current user to a conversation; a picture goes up with it. Answers the stored message. */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            ResultCallback<Message> callback) {
        call(callback, () -> {
            List<String> form = new ArrayList<>(List.of("type", type.getName(), "targetId", targetId,
                    "objectName", content.getObjectName()));
            if (content instanceof TextMessage) {
                form.addAll(List.of("content", ((TextMessage) content).getContent()));
            } else if (content instanceof ImageMessage) {
                Uri picture = ((ImageMessage) content).getLocalUri();
                try (InputStream in = store.app.getContentResolver().openInputStream(picture)) {
                    form.addAll(List.of("picture", Base64.getEncoder().encodeToString(in.readAllBytes()),
                            "pictureName", String.valueOf(picture.getLastPathSegment())));
                }
            }
            return message(post("/im/sendMessage.do", form).getJSONObject("message"));
        });
    }

    /** The messages of one of the current user's conversations, oldest first. */
    public void getMessages(Conversation.ConversationType type, String targetId, ResultCallback<List<Message>> callback) {
        call(callback, () -> messages(post("/im/messageList.do", List.of("type", type.getName(), "targetId", targetId))));
    }

    /**
     * The latest message of each of the current user's conversations that has messages, newest first: the private
     * ones the user is a party to (their target is the other user) and the groups the user belongs to.
     */
    public void getConversationList(ResultCallback<List<Message>> callback) {
        call(callback, () -> messages(post("/im/conversationList.do", List.of())));
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    /** Runs a call to the service off the main thread; its result, or NETWORK_ERROR, comes back on the main thread. */
    private static <T> void call(ResultCallback<T> callback, Call<T> call) {
        CALLS.execute(() -> {
            T result = null;
            try {
                result = call.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final T r = result;
            MAIN.post(() -> {
                if (r == null) {
                    callback.onError(ErrorCode.NETWORK_ERROR);
                } else {
                    callback.onSuccess(r);
                }
            });
        });
    }

    /** POSTs form (name, value, ...) with the user's token to the service; its answer, which must carry code 200. */
    private JSONObject post(String path, List<String> form) throws Exception {
        StringBuilder body = new StringBuilder("token=" + URLEncoder.encode(token, "UTF-8"));
        for (int i = 0; i + 1 < form.size(); i += 2) {
            body.append('&').append(form.get(i)).append('=').append(URLEncoder.encode(form.get(i + 1), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(SERVICE + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject o;
        try (InputStream in = c.getInputStream()) {
            o = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (!"200".equals(o.optString("code"))) {
            throw new IllegalStateException(path + ": " + o.optString("msg"));
        }
        return o;
    }

    private static List<Message> messages(JSONObject answer) throws Exception {
        JSONArray a = answer.getJSONArray("result");
        List<Message> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(message(a.getJSONObject(i)));
        }
        return out;
    }

    /** A message as the service sends it; a picture by its remote address. */
    private static Message message(JSONObject o) throws Exception {
        MessageContent content = "RC:ImgMsg".equals(o.getString("objectName"))
                ? new ImageMessage(null, Uri.parse(o.getString("imageUri")))
                : new TextMessage(o.getString("content"));
        return new Message(Integer.parseInt(o.getString("id")), Conversation.ConversationType.setValue(o.getString("type")),
                o.getString("targetId"), o.getString("senderUserId"), content, o.getLong("sentTime"));
    }

    /** The local store of push events, one per application. */
    private static final class Store extends SQLiteOpenHelper {
        private static Store instance;
        final SQLiteDatabase db;

        static synchronized Store get(Context context) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (instance == null || instance.app != app) {
                instance = new Store(app);
            }
            return instance;
        }

        private final Context app;

        private Store(Context app) {
            super(app, "rong_im.db", null, 1);
            this.app = app;
            db = getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE push_event (pushId TEXT, userId TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
