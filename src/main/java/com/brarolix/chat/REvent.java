/*
 * Answers the IM kit's requests for user and group display data and reacts to taps in chat
 * screens. init creates one shared instance that opens a local xUtils database and registers
 * itself as the user-info provider, group-info provider and conversation behavior listener;
 * getInstance returns null until init has run. User and group lookups read GroupMember and MGroup
 * rows from that database by id. Tapping an image message opens it in ViewBitmapActivity, and the
 * other handlers shown return false.
 */
package com.brarolix.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.brarolix.ViewBitmapActivity;
import com.brarolix.utils.LogUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;

/**
 * 融云的事件响应层
 * 所有event都在这里处理
 */
public final class REvent implements
        RongIM.UserInfoProvider,
        RongIM.GroupInfoProvider,
        RongIM.ConversationBehaviorListener,
        RongIM.ConversationListBehaviorListener {

    private static final String TAG = REvent.class.getSimpleName();
    /**
     * Set once by init and never replaced, so later init calls keep the context from the first
     * call.
     */
    private static REvent mRongCloudInstance;

    private Context mContext;
    private DbUtils dbUtils;

    /**
     * 初始化，所有登陆后都必须设置
     * @param context
     */
    public static void init(Context context) {
        // Checked twice: the outer check skips the lock once the instance exists, and the inner
        // one stops a thread that was waiting on the lock from creating a second instance.
        if (mRongCloudInstance == null) {
            synchronized (REvent.class) {
                if (mRongCloudInstance == null) {
                    mRongCloudInstance = new REvent(context);
                }
            }
        }
    }

    private REvent(Context context) {
        mContext = context;
        // The database handle is opened on the context given to the first init call and serves
        // both getUserInfo and getGroupInfo.
        dbUtils = DbUtils.create(mContext);
        // Registering from the constructor makes the providers and listener active as soon as init
        // returns, and ties them to the single instance.
        initDefaultListener();
    }

    /**
     * 融云SDK事件监听处理
     * <p/>
     * 把事件统一处理。
     */
    private void initDefaultListener() {
        /**
         * 用户信息提供者。
         * 当需要显示用户信息和用户信息未提供时，会调用次接口获取用户信息
         * 详见 {@link #getUserInfo}
         */
        RongIM.setUserInfoProvider(this, true);

        /**
         * 群组信息提供者。
         * 当需要显示群组时相关信息用户信息未提供时，会调用次接口获取群组信息
         * 详见 {@link #getGroupInfo}
         */
        RongIM.setGroupInfoProvider(this, true);

        /**
         * 会话界面操作的监听器。
         */
        RongIM.setConversationBehaviorListener(this);
    }

    /**
     * 可以继续调用此方法设置会话列表监听
     * set[Discussion/Group/Chatroom/Customer_service/System]ConversationBehaviorListener
     */
    public void setOtherListener() {
    }


    /**
     * 获得REvent单例
     *
     * @return
     */
    public static REvent getInstance() {
        return mRongCloudInstance;
    }


    /**
     * 根据 userId 获取用户信息。
     * @param userId 用户 Id。
     * @return 用户信息。
     */
    @Override
    public io.rong.imlib.model.UserInfo getUserInfo(String userId) {
        io.rong.imlib.model.UserInfo user;
        // Starts from a UserInfo with an empty name and a null portrait, so the caller always gets
        // a non-null object even when no member row matches or the query throws.
        user = new io.rong.imlib.model.UserInfo(userId, "", null);
        LogUtils.d(TAG, "userId=" + userId);
        // 从本地数据库获取
        try {
            // Only the first matching GroupMember row is used; if the same user appears in several
            // groups, whichever row the query returns first supplies the name.
            GroupMember member = dbUtils.findFirst(Selector.from(GroupMember.class).
                    where("userId", "=", userId));
            if (member != null) {
                user.setUserId(userId);
                user.setName(member.userName);
                LogUtils.d(TAG, "user.userId=" + user.getUserId());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return user;
    }

    @Override
    public Group getGroupInfo(String groupId) {
        // Unlike getUserInfo, this returns null when no MGroup row has the id or the query throws,
        // and a found group carries no portrait Uri.
        Group group = null;
        LogUtils.d(TAG, "groupId=" + groupId);
        try {
            MGroup mGroup = dbUtils.findFirst(Selector.from(MGroup.class).
                    where("groupId", "=", groupId));
            if (mGroup != null) {
                group = new Group(groupId, mGroup.groupName, null);
            }
        } catch (DbException e) {
            e.printStackTrace();
            return group;
        }
        return group;
    }

    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, io.rong.imlib.model.UserInfo user) {
        Log.d(TAG, "onUserPortraitClick");
        return false;
    }

    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, io.rong.imlib.model.UserInfo userInfo) {
        return false;
    }


    /**
     * 消息点击事件
     *
     * @param context
     * @param view
     * @param message 被点击的消息的实体信息
     * @return
     */
    @Override
    public boolean onMessageClick(final Context context, View view, final Message message) {
        Log.d(TAG, "onMessageClick");
        if (message.getContent() instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) message.getContent();
            Intent intent = new Intent(context, ViewBitmapActivity.class);
            // The local Uri is preferred when present; otherwise the remote Uri is passed under
            // the photo key.
            intent.putExtra("photo", imageMessage.getLocalUri() == null ? imageMessage.getRemoteUri() : imageMessage.getLocalUri());
            // The launch uses the context stored at init rather than the one passed in, and the
            // new-task flag lets it start even when that stored context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        Log.d("Begavior", message.getObjectName() + ":" + message.getMessageId());
        // An image message is handled here; for others the SDK's default click handling stays.
        return message.getContent() instanceof ImageMessage;
    }

    @Override
    public boolean onMessageLinkClick(Context context, String s) {
        return false;
    }

    /**
     * 消息长按点击事件
     *
     * @param context
     * @param view
     * @param message 被长按的消息的实体信息。
     * @return
     */
    @Override
    public boolean onMessageLongClick(Context context, View view, Message message) {
        return false;
    }

    /**
     * 会话列表点击事件
     *
     * @param context
     * @param view
     * @param conversation 会话条目 Model
     * @return
     */
    @Override
    public boolean onConversationClick(Context context, View view, UIConversation conversation) {
        return false;
    }

    /**
     * 会话列表长按事件
     *
     * @param context
     * @param view
     * @param conversation 会话条目 Model
     * @return
     */
    @Override
    public boolean onConversationLongClick(Context context, View view, UIConversation conversation) {
        return false;
    }
}
