// Stand-in for the IM SDK's list of one aggregated type (io.rong.imkit.fragment.SubConversationListFragment): the
// conversations of the type that the host activity's address rong://<package>/subconversationlist?type=.. names.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;

public class SubConversationListFragment extends ConversationListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getActivity().getIntent().getData();
        String type = data == null ? null : data.getQueryParameter("type");
        if (type != null) {
            setUri(Uri.parse("rong://" + getActivity().getPackageName() + "/conversationlist").buildUpon()
                    .appendQueryParameter(type, "false").build());
        }
    }
}
