/*
 * Renders teacher-side activity rows: name, number of applicants, type, a start-to-end date range
 * and the site. It inflates item_teacher_activities only when no recycled view is supplied, caches
 * the five text views in a ViewHolder tag, and rebinds the text on every call. The list is held by
 * reference and is only read. Item ids are the row positions.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.ItemTeacherActivity;

import java.util.List;

public class TeacherActivitiesAdapter extends BaseAdapter {
	private Context mContext;
	private List<ItemTeacherActivity> mList;
	private LayoutInflater mLayoutInflater;
	
	public TeacherActivitiesAdapter(Context context, List<ItemTeacherActivity> items) {
		mContext = context;
		mList = items;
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
			convertView = mLayoutInflater.inflate(R.layout.item_teacher_activities, parent, false);
			holder.activityNameTv = (TextView) convertView.findViewById(R.id.tv_activity_name);
			holder.applyNumberTv = (TextView) convertView.findViewById(R.id.tv_apply_number);
			holder.typeTv = (TextView) convertView.findViewById(R.id.tv_type);
			holder.dateTv = (TextView) convertView.findViewById(R.id.tv_date);
			holder.organizationTv = (TextView) convertView.findViewById(R.id.tv_organization);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ItemTeacherActivity activity = mList.get(position);
		holder.activityNameTv.setText(activity.activityName);
		// Numbers and dates are joined into labelled strings; for example, applyNum 12 gives
		// "已报：12人". The date line is "时间：" + startDate + "至" + endDate, with both dates shown
		// exactly as stored.
		holder.applyNumberTv.setText("已报：" + activity.applyNum + "人");
		holder.typeTv.setText("类型：" + activity.actName);
		holder.dateTv.setText("时间：" + activity.startDate + "至" + activity.endDate);
		holder.organizationTv.setText(activity.siteName);
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView activityNameTv;
		public TextView applyNumberTv;
		public TextView typeTv;
		public TextView dateTv;
		public TextView organizationTv;
	}
}
