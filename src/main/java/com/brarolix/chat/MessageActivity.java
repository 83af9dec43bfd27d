/*
 * Shows the chat home screen: a tabbed pager whose first page lists recent conversations and whose
 * second lists groups, under a title bar with back and settings buttons. onCreate wires the title
 * bar, then checks for a stored IM token; if the IM client already exists the pager is built at
 * once, otherwise a connection is opened behind a loading dialog and the pager is built only after
 * it succeeds. The dialog field is shared between reconnect and its callbacks, and every callback
 * hands its UI work to the handler made in onCreate. Private and group chats get the same image
 * and camera input extensions.
 */
package com.brarolix.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.SettingActivity;
import com.brarolix.utils.IMHelper;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;
import com.brarolix.view.PagerSlidingTabStrip;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class MessageActivity extends FragmentActivity implements Handler.Callback
{
    private static final String TAG = MessageActivity.class.getSimpleName();

    /**
     * Page indexes used by PagerAdapter.getItem; they must follow the order of the titles in the
     * item_im string array, because the tab count and titles come from that array.
     */
    private static final int ITEM_CONVERSATION_LIST = 0;
    private static final int ITEM_GROUP = 1;
    private ToastHelper mToastHelper;
    /**
     * Created in onCreate on the UI thread, so Runnables posted to it from the connect callbacks
     * run on that thread; reconnect relies on it being set before it is called.
     */
    private Handler mHandler;
    /**
     * Set by reconnect just before connect is called and dismissed by whichever outcome comes
     * first; it stays null when the client already existed and initUI ran directly.
     */
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        mToastHelper = new ToastHelper(this);
        mHandler = new Handler(this);

        // The title bar is wired before the connect check, so back and settings respond whether or
        // not the pager ever gets built.
        initTitle();

        reconnectOrNot();

        // The same array is handed to both private and group chats, so both offer exactly the same
        // image and camera extensions.
        InputProvider.ExtendProvider[] ep = {
                new ImageInputProvider(RongContext.getInstance()),// 图片
                new CameraInputProvider(RongContext.getInstance()),//相机
        };
        RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, ep);
        RongIM.resetInputExtensionProvider(Conversation.ConversationType.GROUP, ep);
    }


    private void initTitle(){
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(R.string.chat_message);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MessageActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Each call creates a fresh adapter on the activity's support fragment manager and binds the
     * tab strip to the pager; it is reached either straight from reconnectOrNot or from the
     * connect success callback.
     */
    private void initUI() {
        PagerAdapter detailAdapter = new PagerAdapter(getSupportFragmentManager(), this);
        ViewPager detailViewPager = (ViewPager) findViewById(R.id.view_pager_detail);
        detailViewPager.setAdapter(detailAdapter);
        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pagerSlidingTabStrip.setViewPager(detailViewPager);
    }


    /**
     * Decides how the pager gets built: with a stored token, an existing client leads straight to
     * initUI, and a missing RongIM instance or client leads to reconnect, which builds it after
     * connecting. With no intent or an empty token neither branch runs, and the pager keeps no
     * adapter.
     */
    private void reconnectOrNot() {
        Intent intent = getIntent();
        if (intent != null) {
            String token = IMHelper.getToken(this);
            if (!TextUtils.isEmpty(token)) {
                if (RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null) {
                    reconnect(token);
                }else {
                    initUI();
                }
            }
        }
    }

    /**
     * Opens an IM connection with the given token while a loading dialog shows. A rejected token,
     * success, an error, or an exception thrown by connect itself each dismiss the dialog through
     * mHandler; only success goes on to initUI, so after a failure the screen keeps its title bar
     * and an empty pager.
     */
    private void reconnect(String token) {
        mProgressDialog = Utils.createAndShowLoadingDialog(this, true);
        try {
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    // Posting keeps the dismiss on the handler's thread whatever thread delivers
                    // this callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onSuccess(String s) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            // Repeats the intent check from reconnectOrNot before building the
                            // pager.
                            Intent intent = getIntent();
                            if (intent != null) {
                                initUI();
                            }
                        }
                    });
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If connect throws before any callback fires, nothing else would close the dialog, so
            // it is dismissed here too before the stack trace is printed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                }
            });
            e.printStackTrace();
        }
    }


    /**
     * Returning false leaves any message sent to mHandler to the Handler's own handleMessage; the
     * Runnables posted in reconnect run directly and never reach this method.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * Supplies the pager's pages: the count and tab titles come from the item_im string array,
     * while getItem handles only indexes 0 and 1, so a third title in that array would make paging
     * to index 2 throw.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        private String[] TITLES = null;

        public PagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            TITLES = context.getResources().getStringArray(R.array.item_im);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case ITEM_CONVERSATION_LIST:
                    ConversationListFragment listFragment = new ConversationListFragment();
                    // The list fragment takes its settings from this URI: scheme rong, the app's
                    // own package name as host, a conversationlist path, and one query key per
                    // conversation type name with a true or false string value.
                    Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                            .appendPath("conversationlist")
                            .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //设置私聊会话非聚合显示
                            .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")//设置群组会话非聚合显示
                            .appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")//设置讨论组会话非聚合显示
                            .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "true")//设置系统会话聚合显示
                            .build();
                    listFragment.setUri(uri);
                    return listFragment;

                case ITEM_GROUP:
                    return GroupListFragment.newInstance();

                default:
                    throw new IllegalArgumentException("Wrong page given " + position);
            }
        }

        /**
         * Only defers to FragmentPagerAdapter, which reattaches a fragment already held under this
         * position's tag and calls getItem only when none exists.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        /**
         * POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged,
         * so pages are rebuilt instead of kept.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
