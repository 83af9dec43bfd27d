/*
 * Lists a class roll, one row per StudentRoll with the student's name and phone. Rows are
 * recycled, and their two TextViews are cached in a ViewHolder stored as the row's tag. The list
 * is held by reference, so the caller's later changes show after notifyDataSetChanged.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.StudentRoll;

import java.util.List;

/**
 * Class roll, one row per student: name and phone number.
 */
public class StudentRollAdapter extends BaseAdapter {
	private List<StudentRoll> mList;
	private LayoutInflater mLayoutInflater;

	public StudentRollAdapter(Context context, List<StudentRoll> list) {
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
					R.layout.item_student_roll, parent, false);
			holder.nameTv = (TextView) convertView
					.findViewById(R.id.tv_name);
			// The phone number goes into the view with id tv_content in item_student_roll.
			holder.phoneTv = (TextView) convertView
					.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both texts are set on every bind, so a recycled row shows only the current student.
		StudentRoll student = mList.get(position);
		holder.nameTv.setText(student.studentName);
		holder.phoneTv.setText(student.studentPhone);
		return convertView;
	}

	class ViewHolder {
		public TextView nameTv;
		public TextView phoneTv;
	}
}
