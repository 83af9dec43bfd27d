// Stand-in for the IM SDK's input-bar providers (io.rong.imkit.widget.provider.InputProvider): an ExtendProvider is
// one extra entry of a conversation's input bar; its click starts a screen whose result becomes a message.
package io.rong.imkit.widget.provider;

import android.content.Intent;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.ConversationFragment;

public abstract class InputProvider {
    private final RongContext mContext;

    public InputProvider(RongContext context) {
        mContext = context;
    }

    public RongContext getContext() {
        return mContext;
    }

    public abstract static class ExtendProvider extends InputProvider {
        public ExtendProvider(RongContext context) {
            super(context);
        }

        /** The entry's label in the input bar. */
        public abstract String getPluginTitle();

        /** Starts the entry's screen through fragment.startActivityForResult with requestCode. */
        public abstract void onPluginClick(ConversationFragment fragment, int requestCode);

        /** The started screen's answer. */
        public abstract void onActivityResult(ConversationFragment fragment, int resultCode, Intent data);
    }
}
