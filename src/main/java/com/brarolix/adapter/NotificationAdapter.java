/*
 * Binds a list of Notification items to rows that show the send time, the sending site's name and
 * the text. getView inflates a row only when no recycled one is passed in. It caches the row's
 * three TextViews in a ViewHolder kept as the row's tag, so later binds skip the lookups. The list
 * is the caller's own, so changes to it show after notifyDataSetChanged.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.Notification;

import java.util.List;

/**
 * Rows of a student's notifications: send time, sender organization and text.
 */
public class NotificationAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<Notification> mList;

    class ViewHolder {

        public TextView dateTv;

        public TextView organizationTv;

        public TextView contentTv;
    }

    public NotificationAdapter(Context context, List<Notification> list) {
        mList = list;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items are added or removed before them.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Every row this adapter hands out is inflated on this path and tagged with a ViewHolder,
        // which is why the else branch can cast the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_notification_list,
                    parent, false);
            viewHolder.dateTv = (TextView) convertView.findViewById(R.id.tv_date_and_time);
            viewHolder.organizationTv = (TextView) convertView.findViewById(R.id.tv_organization);
            viewHolder.contentTv = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Notification notification = mList.get(position);
        // Values are shown exactly as received, with no date formatting. A null field leaves that
        // text empty.
        viewHolder.dateTv.setText(notification.sendTime);
        viewHolder.organizationTv.setText(notification.siteName);
        viewHolder.contentTv.setText(notification.content);
        return convertView;
    }
}
