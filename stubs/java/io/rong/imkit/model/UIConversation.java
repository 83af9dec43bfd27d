// Stand-in for the IM SDK's conversation-list row (io.rong.imkit.model.UIConversation).
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;

/**
 * Holds one list row's fields, fixed at construction; ConversationListFragment gives aggregated
 * rows a null target id.
 */
public class UIConversation {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String title;
    private final String summary;
    private final long time;
    /** True for the one row that stands for every conversation of an aggregated type. */
    private final boolean aggregated;

    public UIConversation(Conversation.ConversationType conversationType, String targetId, String title,
                          String summary, long time, boolean aggregated) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.title = title;
        this.summary = summary;
        this.time = time;
        this.aggregated = aggregated;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getConversationTargetId() {
        return targetId;
    }

    public String getUIConversationTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public long getTime() {
        return time;
    }

    public boolean isAggregated() {
        return aggregated;
    }
}
