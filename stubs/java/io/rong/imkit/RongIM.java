// Stand-in for the IM SDK's UI kit entry (io.rong.imkit.RongIM): init at application start, connect with a token
// (checked by RongIMClient), the providers of names and the behaviour listeners the app registers, and the
// conversation screens, opened by the SDK's rong://<package>/conversation/<type>?targetId=..&title=.. address.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    public interface ConversationListBehaviorListener {
        boolean onConversationClick(Context context, View view, UIConversation conversation);

        boolean onConversationLongClick(Context context, View view, UIConversation conversation);
    }

    private static RongIM sInstance;
    private static UserInfoProvider sUserInfoProvider;
    private static GroupInfoProvider sGroupInfoProvider;
    private static ConversationBehaviorListener sConversationBehaviorListener;
    private static final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> sExtendProviders =
            new HashMap<>();

    private final Context mContext;
    private RongIMClient mClient;

    private RongIM(Context context) {
        mContext = context;
    }

    /** Starts the SDK for this application (not yet connected). */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        RongContext.init(app);
        sInstance = new RongIM(app);
    }

    /** Null before init. */
    public static RongIM getInstance() {
        return sInstance;
    }

    /** The connected client, null until a connect succeeds. */
    public RongIMClient getRongIMClient() {
        return mClient;
    }

    /** Connects with a token from the app server; the callback runs on the main thread. */
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        final RongIM im = sInstance;
        RongIMClient.connect(im == null ? null : im.mContext, token, callback, new RongIMClient.Connected() {
            @Override
            public void onConnected(RongIMClient client) {
                im.mClient = client;
            }
        });
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        sUserInfoProvider = provider;
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        sGroupInfoProvider = provider;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        sConversationBehaviorListener = listener;
    }

    /** The input bar's extra entries (picture, camera, ...) of a conversation type. */
    public static void resetInputExtensionProvider(Conversation.ConversationType type,
                                                   InputProvider.ExtendProvider[] providers) {
        sExtendProviders.put(type, providers);
    }

    public static InputProvider.ExtendProvider[] getExtendProviders(Conversation.ConversationType type) {
        InputProvider.ExtendProvider[] p = sExtendProviders.get(type);
        return p == null ? new InputProvider.ExtendProvider[0] : p;
    }

    public static ConversationBehaviorListener getConversationBehaviorListener() {
        return sConversationBehaviorListener;
    }

    /** The name shown for a user: the provider's, else the id. */
    public static String userName(String userId) {
        UserInfo user = sUserInfoProvider == null ? null : sUserInfoProvider.getUserInfo(userId);
        return user == null || user.getName() == null || user.getName().isEmpty() ? userId : user.getName();
    }

    /** The name shown for a group: the provider's, else the id. */
    public static String groupName(String groupId) {
        Group group = sGroupInfoProvider == null ? null : sGroupInfoProvider.getGroupInfo(groupId);
        return group == null || group.getName() == null || group.getName().isEmpty() ? groupId : group.getName();
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
    }

    public void startGroupChat(Context context, String targetGroupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
    }

    /** Opens the app's screen for rong://<package>/conversation/<type>?targetId=..&title=.. */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title == null ? "" : title)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
