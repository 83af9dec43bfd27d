// Stand-in for the IM SDK's conversation list part (io.rong.imkit.fragment.ConversationListFragment): the connected
// user's conversations that have messages, newest first (from the IM service), of the types that the address set
// with setUri names (rong://<package>/conversationlist?private=false&system=true: "false" = one row each, "true" = one
// row for the whole type, which opens rong://<package>/subconversationlist?type=<type>). A row opens its conversation.
// The list is found by tag "rc_conversation_list"; its items are UIConversation.
package io.rong.imkit.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * setUri must run before onResume, because show keeps only the types that mTypes names and drops
 * every other message. A type missing from the address is left out entirely. A parameter value
 * other than "true" is read as false, giving one row per conversation. For an aggregated type,
 * only the first message of that type in the newest-first answer makes a row, so that row shows
 * the newest summary and has a null target id. Each resume rebuilds mRows from scratch, and a
 * failed fetch keeps the old rows.
 */
public class ConversationListFragment extends Fragment {
    /** Listed types: false = one row per conversation, true = aggregated. */
    private final Map<Conversation.ConversationType, Boolean> mTypes = new HashMap<>();
    private final List<UIConversation> mRows = new ArrayList<>();
    private BaseAdapter mAdapter;

    public void setUri(Uri uri) {
        mTypes.clear();
        for (Conversation.ConversationType t : Conversation.ConversationType.values()) {
            String v = uri.getQueryParameter(t.getName());
            if (v != null) {
                mTypes.put(t, Boolean.parseBoolean(v));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        ListView list = new ListView(getActivity());
        list.setTag("rc_conversation_list");
        TextView empty = new TextView(getActivity());
        empty.setText("暂无会话");
        empty.setPadding(24, 24, 24, 24);
        root.addView(list);
        root.addView(empty);
        list.setEmptyView(empty);
        mAdapter = new RowAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UIConversation row = mRows.get(position);
                if (row.isAggregated()) {
                    Uri uri = Uri.parse("rong://" + getActivity().getApplicationInfo().packageName).buildUpon()
                            .appendPath("subconversationlist")
                            .appendQueryParameter("type", row.getConversationType().getName()).build();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage(getActivity().getPackageName());
                    startActivity(intent);
                } else {
                    RongIM.getInstance().startConversation(getActivity(), row.getConversationType(),
                            row.getConversationTargetId(), row.getUIConversationTitle());
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIMClient client = RongIM.getInstance() == null ? null : RongIM.getInstance().getRongIMClient();
        if (client == null) {
            return;
        }
        client.getConversationList(new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> latest) {
                show(latest);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    /** One row per conversation of a listed type, or one for a whole aggregated type. */
    private void show(List<Message> latest) {
        mRows.clear();
        Map<Conversation.ConversationType, UIConversation> aggregated = new HashMap<>();
        for (Message m : latest) {
            Boolean agg = mTypes.get(m.getConversationType());
            if (agg == null) {
                continue;
            }
            if (!agg) {
                String title = m.getConversationType() == Conversation.ConversationType.PRIVATE
                        ? RongIM.userName(m.getTargetId()) : RongIM.groupName(m.getTargetId());
                mRows.add(new UIConversation(m.getConversationType(), m.getTargetId(), title,
                        RongIM.userName(m.getSenderUserId()) + ": " + m.getContent().getSummary(),
                        m.getSentTime(), false));
            } else if (!aggregated.containsKey(m.getConversationType())) {
                String title = m.getConversationType() == Conversation.ConversationType.SYSTEM ? "系统消息"
                        : m.getConversationType() == Conversation.ConversationType.GROUP ? "群组" : "会话";
                UIConversation row = new UIConversation(m.getConversationType(), null,
                        title, m.getContent().getSummary(), m.getSentTime(), true);
                aggregated.put(m.getConversationType(), row);
                mRows.add(row);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TextView tv = view instanceof TextView ? (TextView) view : new TextView(parent.getContext());
            tv.setPadding(24, 16, 24, 16);
            UIConversation row = mRows.get(position);
            tv.setText(row.getUIConversationTitle() + "\n" + row.getSummary());
            return tv;
        }
    }
}
