/*
 * Lists past check-in sessions, each with its sequence number, date, time and a signed-over-total
 * count. getView inflates and caches four text views for each new row, then fills them from the
 * CheckinHistory at that position.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.CheckinHistory;

import java.util.List;

public class TeacherCheckinHistoryAdapter extends BaseAdapter {
	private List<CheckinHistory> mList;
	private LayoutInflater mLayoutInflater;

	public TeacherCheckinHistoryAdapter(Context context, List<CheckinHistory> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.item_teacher_checkin_history_list, parent, false);
			holder.courseTimesTv = (TextView) convertView
					.findViewById(R.id.tv_course_times);
			holder.courseDateTv = (TextView) convertView
					.findViewById(R.id.tv_date);
			holder.courseTimeTv = (TextView) convertView
					.findViewById(R.id.tv_time);
			holder.signedCountTv = (TextView) convertView
					.findViewById(R.id.tv_signed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CheckinHistory history = mList.get(position);
		// Appending "" turns RNUM into text. Passing an int directly would make setText treat it
		// as a resource id.
		holder.courseTimesTv.setText(history.RNUM + "");
		// signDate must contain a space. The text before the first space goes to the date view,
		// and the text between the first and any second space goes to the time view. With no space
		// the array has one element, so index 1 throws and getView fails.
		String[] dateAndTime = history.signDate.split(" ");
		holder.courseDateTv.setText(dateAndTime[0]);
		holder.courseTimeTv.setText(dateAndTime[1]);
		// Shown as raw numbers, for example "18/20", with no division.
		holder.signedCountTv.setText(history.yesNum + "/" + history.totalNum);
		return convertView;
	}

	class ViewHolder {
		public TextView courseTimesTv;
		public TextView courseDateTv;
		public TextView courseTimeTv;
		public TextView signedCountTv;
	}
}
