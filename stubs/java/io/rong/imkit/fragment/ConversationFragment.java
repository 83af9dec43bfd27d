// Stand-in for the IM SDK's conversation screen part (io.rong.imkit.fragment.ConversationFragment): the messages of
// the conversation named by the host activity's address rong://<package>/conversation/<type>?targetId=.., read from the
// IM service through the connected client, an input bar with the entries set by RongIM.resetInputExtensionProvider,
// and sending through the client.
// Views are found by tag: "rc_message_list", "rc_input", "rc_send", and each entry by its title.
package io.rong.imkit.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

/**
 * Each entry's request code is its index plus one, so onActivityResult can hand a result for code
 * 2 back to mProviders[1]; codes outside 1..length go to the Fragment's own handling. The message
 * list is filled only by reload, which runs on every resume and after each send the service
 * accepts, and which replaces mMessages with the full answer. A failed fetch leaves the list as it
 * was. send returns false only when there is no client, type or target, so the input is cleared
 * whenever a request is started, even if the service later rejects it and a toast is shown.
 */
public class ConversationFragment extends Fragment {
    private Conversation.ConversationType mType;
    private String mTargetId;
    private final List<Message> mMessages = new ArrayList<>();
    private BaseAdapter mAdapter;
    private EditText mInput;
    private InputProvider.ExtendProvider[] mProviders = new InputProvider.ExtendProvider[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Uri uri = getActivity().getIntent().getData();
        if (uri != null && uri.getPathSegments().size() >= 2) {
            mType = Conversation.ConversationType.setValue(uri.getPathSegments().get(1));
            mTargetId = uri.getQueryParameter("targetId");
        }
        if (mType != null) {
            mProviders = RongIM.getExtendProviders(mType);
        }

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        final ListView list = new ListView(getActivity());
        list.setTag("rc_message_list");
        mAdapter = new MessageAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
                if (l != null) {
                    l.onMessageClick(getActivity(), view, mMessages.get(position));
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
                return l != null && l.onMessageLongClick(getActivity(), view, mMessages.get(position));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(getActivity());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < mProviders.length; i++) {
            final int requestCode = i + 1;
            final InputProvider.ExtendProvider provider = mProviders[i];
            Button entry = new Button(getActivity());
            entry.setText(provider.getPluginTitle());
            entry.setTag(provider.getPluginTitle());
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    provider.onPluginClick(ConversationFragment.this, requestCode);
                }
            });
            bar.addView(entry);
        }
        mInput = new EditText(getActivity());
        mInput.setTag("rc_input");
        bar.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(getActivity());
        send.setText("发送");
        send.setTag("rc_send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mInput.getText().toString().trim();
                if (!TextUtils.isEmpty(text) && send(new TextMessage(text))) {
                    mInput.setText("");
                }
            }
        });
        bar.addView(send);
        root.addView(bar);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 1 && requestCode <= mProviders.length) {
            mProviders[requestCode - 1].onActivityResult(this, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Sends a message to this conversation, then shows it; false (with a toast) when not connected. */
    public boolean send(MessageContent content) {
        RongIMClient client = client();
        if (client == null || mType == null || TextUtils.isEmpty(mTargetId)) {
            Toast.makeText(getActivity(), "未连接，消息未发送", Toast.LENGTH_SHORT).show();
            return false;
        }
        client.sendMessage(mType, mTargetId, content, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                reload();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), "消息发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return true;
    }

    private static RongIMClient client() {
        return RongIM.getInstance() == null ? null : RongIM.getInstance().getRongIMClient();
    }

    private void reload() {
        RongIMClient client = client();
        if (client == null || mType == null) {
            return;
        }
        client.getMessages(mType, mTargetId, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                mMessages.clear();
                mMessages.addAll(messages);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mMessages.get(position).getMessageId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TextView tv = view instanceof TextView ? (TextView) view : new TextView(parent.getContext());
            tv.setPadding(16, 12, 16, 12);
            Message m = mMessages.get(position);
            tv.setText(RongIM.userName(m.getSenderUserId()) + ": " + m.getContent().getSummary());
            return tv;
        }
    }
}
