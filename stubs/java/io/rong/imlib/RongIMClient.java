// Stand-in for the IM SDK's client (io.rong.imlib.RongIMClient). The SDK's cloud is replaced by state on this machine:
// connect checks the token the app server (stubs/backend ImApi, /im/getToken.do) issued and learns its user from it;
// messages, the conversations a user takes part in and recorded push events live in a local SQLite file (rong_im.db).
package io.rong.imlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        /** The local message store could not be opened. */
        STORE_ERROR
    }

    public static abstract class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String currentUserId;
    private final Store store;

    private RongIMClient(String currentUserId, Store store) {
        this.currentUserId = currentUserId;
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
                client = new RongIMClient(userId, Store.get(context));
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

    /** Stores a message the current user sends to a conversation; returns it. */
    public Message sendMessage(Conversation.ConversationType type, String targetId, MessageContent content) {
        long time = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("type", type.getName());
        v.put("target", targetId);
        v.put("sender", currentUserId);
        v.put("objectName", content.getObjectName());
        if (content instanceof TextMessage) {
            v.put("text", ((TextMessage) content).getContent());
        } else if (content instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) content;
            v.put("localUri", image.getLocalUri() == null ? null : image.getLocalUri().toString());
            v.put("remoteUri", image.getRemoteUri() == null ? null : image.getRemoteUri().toString());
        }
        v.put("time", time);
        long id = store.db.insert("message", null, v);
        join(type, targetId);
        return new Message((int) id, type, targetId, currentUserId, content, time);
    }

    /** Marks the current user as taking part in a conversation (opening it or sending to it). */
    public void join(Conversation.ConversationType type, String targetId) {
        if (type == Conversation.ConversationType.PRIVATE) {
            return; // a private conversation belongs to its two users already
        }
        store.db.execSQL("INSERT OR IGNORE INTO joined (userId, type, target) VALUES (?, ?, ?)",
                new Object[]{currentUserId, type.getName(), targetId});
    }

    /** The messages of one of the current user's conversations, oldest first. */
    public List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        Cursor c;
        if (type == Conversation.ConversationType.PRIVATE) {
            c = store.db.rawQuery("SELECT * FROM message WHERE type = ? AND ((sender = ? AND target = ?) OR "
                            + "(sender = ? AND target = ?)) ORDER BY id",
                    new String[]{type.getName(), currentUserId, targetId, targetId, currentUserId});
        } else {
            c = store.db.rawQuery("SELECT * FROM message WHERE type = ? AND target = ? ORDER BY id",
                    new String[]{type.getName(), targetId});
        }
        List<Message> out = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                out.add(read(c));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * The latest message of each conversation of the current user that has messages, newest first: private ones
     * where the user is a party, others the user joined.
     */
    public List<Message> getConversationList() {
        Cursor c = store.db.rawQuery("SELECT * FROM message WHERE (type = ? AND (sender = ? OR target = ?)) OR "
                        + "(type <> ? AND EXISTS (SELECT 1 FROM joined j WHERE j.userId = ? AND j.type = message.type "
                        + "AND j.target = message.target)) ORDER BY id DESC",
                new String[]{"private", currentUserId, currentUserId, "private", currentUserId});
        Map<String, Message> latest = new LinkedHashMap<>();
        try {
            while (c.moveToNext()) {
                Message m = read(c);
                String key = m.getConversationType().getName() + "/" + m.getTargetId();
                if (!latest.containsKey(key)) {
                    latest.put(key, m);
                }
            }
        } finally {
            c.close();
        }
        return new ArrayList<>(latest.values());
    }

    /** A stored message as the current user sees it: a private one's target is the other user. */
    private Message read(Cursor c) {
        Conversation.ConversationType type = Conversation.ConversationType.setValue(c.getString(c.getColumnIndex("type")));
        String target = c.getString(c.getColumnIndex("target"));
        String sender = c.getString(c.getColumnIndex("sender"));
        if (type == Conversation.ConversationType.PRIVATE && !sender.equals(currentUserId)) {
            target = sender;
        }
        MessageContent content;
        if ("RC:ImgMsg".equals(c.getString(c.getColumnIndex("objectName")))) {
            String local = c.getString(c.getColumnIndex("localUri"));
            String remote = c.getString(c.getColumnIndex("remoteUri"));
            content = new ImageMessage(local == null ? null : Uri.parse(local), remote == null ? null : Uri.parse(remote));
        } else {
            content = new TextMessage(c.getString(c.getColumnIndex("text")));
        }
        return new Message(c.getInt(c.getColumnIndex("id")), type, target, sender, content,
                c.getLong(c.getColumnIndex("time")));
    }

    /** The local message store, one per application. */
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
            db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, target TEXT, "
                    + "sender TEXT, objectName TEXT, text TEXT, localUri TEXT, remoteUri TEXT, time INTEGER)");
            db.execSQL("CREATE TABLE joined (userId TEXT, type TEXT, target TEXT, PRIMARY KEY (userId, type, target))");
            db.execSQL("CREATE TABLE push_event (pushId TEXT, userId TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
