/*
 * Holds a class's attendance list and lets a teacher mark each student present or absent. Each
 * item's statusName string is the source of truth. toggleItemState, selectAll and deselectAll
 * rewrite it on the items themselves, so the caller's TCheckinDetail objects are changed in place,
 * and the selected set is derived from it. getView reads statusName directly, not the set, to draw
 * each check box.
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
import com.brarolix.entity.TCheckinDetail;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TeacherCheckinDetailAdapter extends BaseAdapter {
	private List<TCheckinDetail> mList;
	private LayoutInflater mLayoutInflater;
	private Set<TCheckinDetail> mSelectedItem;

	public TeacherCheckinDetailAdapter(Context context, List<TCheckinDetail> list) {
		mList = list;
		mLayoutInflater = LayoutInflater.from(context);
		mSelectedItem = new HashSet<TCheckinDetail>();
		// Seeds the selection from items already marked present. statusName must be non-null for
		// every item, or equals throws a NullPointerException.
		for (TCheckinDetail detail : mList) {
			if (detail.statusName.equals("已到")) {
				mSelectedItem.add(detail);
			}
		}
	}
	
	/**
	 * Flips between the two values only. Any status other than "已到" counts as absent and becomes
	 * "已到". After the flip the whole set is rebuilt, so it always matches the statuses.
	 */
	public void toggleItemState(TCheckinDetail _detail) {
		if (_detail.statusName.equals("已到")) {
			_detail.statusName = "未到";
		} else {
			_detail.statusName = "已到";
		}
		// Rebuild the selection from every item currently marked present
		mSelectedItem.clear();
		for (TCheckinDetail detail : mList) {
			if (detail.statusName.equals("已到")) {
				mSelectedItem.add(detail);
			}
		}
		notifyDataSetChanged();
	}
	
	public Set<TCheckinDetail> getSelectedItem() {
		return mSelectedItem;
	}
	
	/**
	 * Returns the same list the adapter was built with, so the caller can read every item's
	 * updated statusName, not just the selected ones.
	 */
	public List<TCheckinDetail> getAllItems() {
		return mList;
	}
	
	public void selectAll() {
		for (TCheckinDetail detail : mList) {
			detail.statusName = "已到";
		}
		// The statuses are changed first, so the set filled here matches what a rebuild would
		// give.
		mSelectedItem.addAll(mList);
		notifyDataSetChanged();
	}
	
	public void deselectAll() {
		for (TCheckinDetail detail : mList) {
			detail.statusName = "未到";
		}
		mSelectedItem.clear();
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return mSelectedItem.size();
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
					R.layout.item_teacher_checkin_detail, parent, false);
			holder.nameTv = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.checkIv = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TCheckinDetail detail = mList.get(position);
		holder.nameTv.setText(detail.studentName);
		
		boolean isSelected = detail.statusName.equals("已到");
		holder.checkIv.setImageResource(isSelected ? R.drawable.check_box_checked : R.drawable.check_box_normal);
		return convertView;
	}

	class ViewHolder {
		public TextView nameTv;
		public ImageView checkIv;
	}
}
