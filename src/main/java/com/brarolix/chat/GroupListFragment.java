/*
 * Lists the logged-in user's IM groups and, on a tap, offers either the group chat or the member
 * screen. onCreateView builds the adapter over mGroupList and opens the database before calling
 * fetchGroups, because the network callbacks use both. A successful group response replaces the
 * list on screen, replaces the stored groups and then starts one member request per group. Each
 * member response is saved into the same database.
 */
package com.brarolix.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brarolix.R;
import com.brarolix.entity.Organization;
import com.brarolix.utils.Config;
import com.brarolix.utils.IMHelper;
import com.brarolix.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;

/**
 * The IM groups (classes) of the logged-in user. Groups and their members are kept in the local
 * database, where REvent reads the names the chat shows. A tap offers the group's chat or its
 * members.
 */
public class GroupListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = GroupListFragment.class.getSimpleName();
    /**
     * Shared by the adapter and onItemClick; the list is cleared and refilled in place so the
     * adapter keeps pointing at the same object.
     */
    private List<MGroup> mGroupList = new ArrayList<MGroup>();
    private GroupAdapter mAdapter;
    /**
     * Created before fetchGroups runs, since the response callbacks write through it.
     */
    private DbUtils mDbUtils;

    public static Fragment newInstance() {
        return new GroupListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        // The empty view shows until the first successful response fills the list.
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        mAdapter = new GroupAdapter(getActivity(), mGroupList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        mDbUtils = DbUtils.create(getActivity());
        fetchGroups();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The group is captured as final because the dialog's listener uses it after onItemClick
        // returns.
        final MGroup group = mGroupList.get(position);
        new AlertDialog.Builder(getActivity())
                .setTitle(group.getGroupName())
                .setItems(new String[]{"进入群聊", "群成员"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is "进入群聊" (enter the group chat). Any other index is "群成员"
                        // (members), which opens GroupMemberActivity with the group id and the
                        // name as its title.
                        if (which == 0) {
                            RongIM.getInstance().startGroupChat(getActivity(), group.getGroupId(), group.getGroupName());
                        } else {
                            Intent intent = new Intent(getActivity(), GroupMemberActivity.class);
                            intent.putExtra("groupId", group.getGroupId());
                            intent.putExtra("title", group.getGroupName());
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }

    /**
     * Loads the user's groups from /im/userGroupList.do, stores them, then stores each group's
     * members.
     */
    private void fetchGroups() {
        String url = Config.getBaseUrl() + Config.XURL.FETCH_IM_GROUP;
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));
        params.addQueryStringParameter("userId", IMHelper.getUserId());

        HttpUtils http = new HttpUtils();
        // An expiry of 0 keeps the HTTP utility from answering this GET from its cache, so each
        // visit asks the server again.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.d(TAG, "onSuccess result=" + responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    JSONArray jsonArray = jsonObject.optJSONArray("result");
                    // optString turns a numeric code into text, so both {"code":200} and
                    // {"code":"200"} pass. Any other code, or a missing "result" array, leaves the
                    // list and the database as they were.
                    if ("200".equals(jsonObject.optString("code")) && jsonArray != null) {
                        List<MGroup> groups = new Gson().fromJson(jsonArray.toString(),
                                new TypeToken<List<MGroup>>() {}.getType());
                        // An empty "result" array clears the screen, deletes every stored group
                        // and starts no member requests.
                        mGroupList.clear();
                        mGroupList.addAll(groups);
                        mAdapter.notifyDataSetChanged();
                        // Deleting everything before saving means a group the server no longer
                        // returns is removed locally as well. If either call throws, the screen
                        // already shows the new list, but no member requests are sent.
                        mDbUtils.deleteAll(MGroup.class);
                        mDbUtils.saveOrUpdateAll(groups);
                        for (MGroup group : groups) {
                            // One request per group, running independently, so members can arrive
                            // in any order.
                            fetchMembers(group.getGroupId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the list and the stored data stay as they were; the error is only
                // logged.
                LogUtils.d(TAG, "onFailure msg=" + msg);
            }
        });
    }

    /**
     * Stores the members of one group (the names the chat shows).
     */
    private void fetchMembers(String groupId) {
        String url = Config.getBaseUrl() + Config.XURL.FETCH_GROUP_MEMBER;
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));
        params.addQueryStringParameter("groupId", groupId);

        HttpUtils http = new HttpUtils();
        // The parameters go as query-string values on a POST. No cache setting is made for this
        // request.
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    JSONArray jsonArray = jsonObject.optJSONArray("result");
                    if ("200".equals(jsonObject.optString("code")) && jsonArray != null) {
                        List<GroupMember> members = new Gson().fromJson(jsonArray.toString(),
                                new TypeToken<List<GroupMember>>() {}.getType());
                        // Members are saved or updated but never deleted, so stored members from
                        // earlier responses remain alongside the new ones.
                        mDbUtils.saveOrUpdateAll(members);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.d(TAG, "onFailure msg=" + msg);
            }
        });
    }
}
