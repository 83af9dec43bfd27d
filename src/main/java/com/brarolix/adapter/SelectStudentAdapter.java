/*
 * Shows student names in a list and keeps a set of checked students; the check box appears only
 * while edit mode is on. The selection methods update the set and call notifyDataSetChanged.
 * setEditMode only stores the flag, so rows already drawn change mode only when getView runs for
 * them again.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.SimpleStudent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectStudentAdapter extends BaseAdapter {
	private List<SimpleStudent> mList;
	private LayoutInflater mLayoutInflater;
	/**
	 * Selection is kept while edit mode is off, so leaving and re-entering edit mode restores the
	 * same checks. It is a HashSet, so it depends on SimpleStudent's equals and hashCode.
	 */
	private Set<SimpleStudent> mSelectedItem;
	private boolean mIsEdit = false;

	public SelectStudentAdapter(Context context, List<SimpleStudent> list) {
		mList = list;
		mLayoutInflater = LayoutInflater.from(context);
		mSelectedItem = new HashSet<SimpleStudent>();
	}
	
	public void toggleItemState(SimpleStudent student) {
		if (mSelectedItem.contains(student)) {
			mSelectedItem.remove(student);
		} else {
			mSelectedItem.add(student);
		}
		
		notifyDataSetChanged();
	}
	
	public Set<SimpleStudent> getSelectedItem() {
		return mSelectedItem;
	}
	
	public void selectAll() {
		mSelectedItem.addAll(mList);
		notifyDataSetChanged();
	}
	
	public void deselectAll() {
		mSelectedItem.clear();
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return mSelectedItem.size();
	}
	
	/**
	 * Does not notify the list, so visible rows keep their old check box visibility until they are
	 * rebound.
	 */
	public void setEditMode(boolean isEdit) {
		mIsEdit = isEdit;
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
					R.layout.item_select_student_list, parent, false);
			holder.studentNameTv = (TextView) convertView
					.findViewById(R.id.tv_student_name);
			holder.checkIv = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SimpleStudent student = mList.get(position);
		holder.studentNameTv.setText(student.studentName);
		// Visibility is set in both branches because a recycled row may come from the other mode.
		// GONE also frees the box's space in the row layout.
		if (mIsEdit) {
			holder.checkIv.setVisibility(View.VISIBLE);
			boolean isSelected = mSelectedItem.contains(student);
			holder.checkIv.setImageResource(isSelected ? R.drawable.check_box_checked : R.drawable.check_box_normal);
		} else {
			holder.checkIv.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		public TextView studentNameTv;
		public ImageView checkIv;
	}
}
