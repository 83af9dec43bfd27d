/*
 * Binds a list of ItemActivityList entries to rows of item_activity_list for a ListView or similar
 * host. The adapter keeps the caller's list reference rather than a copy. Count, items and rows
 * are read from it on each call, so the caller's edits show once the host redraws. Each row holds
 * a ViewHolder in its tag, so the four text views are looked up only when a row is first inflated.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.ItemActivityList;

import java.util.List;

public class ActivityListAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private List<ItemActivityList> mList;

    class ViewHolder {
        public TextView activityNameTv;

        public TextView dateTv;

        public TextView typeTv;

        public TextView organizationTv;
    }

    /**
     * The context is used only to get the inflater.
     */
    public ActivityListAdapter(Context context, List<ItemActivityList> list) {
        mContext = context;
        mList = list;
        mLayoutInflater = LayoutInflater.from(mContext);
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
        // The id is the position, so it is not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A null convertView means a new row. Otherwise the holder comes back from the tag of the
        // recycled row.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.item_activity_list, parent,
                false);

            viewHolder.activityNameTv = (TextView)convertView.findViewById(R.id.tv_activity_name);
            viewHolder.dateTv = (TextView)convertView.findViewById(R.id.tv_date);
            viewHolder.typeTv = (TextView)convertView.findViewById(R.id.tv_type);
            viewHolder.organizationTv = (TextView)convertView.findViewById(R.id.tv_organization);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        ItemActivityList activity = mList.get(position);

        viewHolder.activityNameTv.setText(activity.activityName);
        // Joins the start and end values between a leading label and a separator. Java
        // concatenation renders a null field as "null".
        viewHolder.dateTv.setText("时间：" + activity.startDate + "至" + activity.endDate);
        viewHolder.typeTv.setText("类型：" + activity.actName);
        viewHolder.organizationTv.setText(activity.siteName);

        return convertView;
    }

}
