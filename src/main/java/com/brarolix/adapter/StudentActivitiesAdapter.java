/*
 * Binds a list of activities into rows showing the activity name, a labelled apply time, a
 * labelled type and a site name. getView inflates a row once, caches its four text views in a
 * ViewHolder set as the tag, and on recycling only rewrites the texts. The adapter keeps the
 * caller's list by reference and never changes it. Changes made to that list show only after
 * notifyDataSetChanged is called on this adapter.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.ItemMyActivity;

import java.util.List;

public class StudentActivitiesAdapter extends BaseAdapter {
	private Context mContext;
	private List<ItemMyActivity> mList;
	private LayoutInflater mLayoutInflater;
	
	public StudentActivitiesAdapter(Context context, List<ItemMyActivity> myActivities) {
		mContext = context;
		mList = myActivities;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.item_student_activities, parent, false);
			holder.activityNameTv = (TextView) convertView.findViewById(R.id.tv_activity_name);
			holder.applyDateTv = (TextView) convertView.findViewById(R.id.tv_apply_date);
			holder.typeTv = (TextView) convertView.findViewById(R.id.tv_type);
			holder.organizationTv = (TextView) convertView.findViewById(R.id.tv_organization);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Fields are joined after fixed labels, so a null takeTime or actName prints as "null"
		// after its label. siteName is shown with no label.
		ItemMyActivity activity = mList.get(position);
		holder.activityNameTv.setText(activity.activityName);
		holder.applyDateTv.setText("报名时间：" + activity.takeTime);
		holder.typeTv.setText("类型：" + activity.actName);
		holder.organizationTv.setText(activity.siteName);
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView activityNameTv;
		public TextView applyDateTv;
		public TextView typeTv;
		public TextView organizationTv;
	}
}
