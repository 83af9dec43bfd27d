/*
 * Lists classes as rows with a name, a count in brackets and a timetable line, and tracks which
 * classes are checked in a set held beside the list. toggleItemState, selectAll and deselectAll
 * change that set and then call notifyDataSetChanged, so getView redraws each row's check box from
 * set membership. The list passed to the constructor is kept by reference, not copied.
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
import com.brarolix.entity.MyClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectClassListAdapter extends BaseAdapter {
	private List<MyClass> mList;
	private LayoutInflater mLayoutInflater;
	/**
	 * This is a HashSet, so membership and toggling rely on MyClass's equals and hashCode. Equal
	 * entries in mList collapse to one, so getSelectedCount can be lower than getCount after
	 * selectAll.
	 */
	private Set<MyClass> mSelectedClass;

	public SelectClassListAdapter(Context context, List<MyClass> list) {
		mList = list;
		mLayoutInflater = LayoutInflater.from(context);
		mSelectedClass = new HashSet<MyClass>();
	}
	
	public void toggleItemState(MyClass _class) {
		if (mSelectedClass.contains(_class)) {
			mSelectedClass.remove(_class);
		} else {
			mSelectedClass.add(_class);
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live set, so any change a caller makes to it shows in the next redraw and in
	 * getSelectedCount.
	 */
	public Set<MyClass> getSelectedClass() {
		return mSelectedClass;
	}
	
	public void selectAll() {
		mSelectedClass.addAll(mList);
		notifyDataSetChanged();
	}
	
	public void deselectAll() {
		mSelectedClass.clear();
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return mSelectedClass.size();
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
		// The id is the position, so it changes whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are cached in a ViewHolder tag. Recycled rows reuse that tag and skip the
		// findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.item_select_class_list, parent, false);
			holder.classNameTv = (TextView) convertView
					.findViewById(R.id.tv_class_name);
			holder.numberTv = (TextView) convertView.findViewById(R.id.tv_number);
			holder.descriptionTv = (TextView) convertView
					.findViewById(R.id.tv_description);
			holder.checkIv = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MyClass _class = mList.get(position);
		holder.classNameTv.setText(_class.name);
		holder.numberTv.setText("(" + _class.payNum + "人)");
		holder.descriptionTv.setText(_class.timeable);
		
		boolean isSelected = mSelectedClass.contains(_class);
		holder.checkIv.setImageResource(isSelected ? R.drawable.check_box_checked : R.drawable.check_box_normal);
		return convertView;
	}

	class ViewHolder {
		public TextView classNameTv;
		public TextView numberTv;
		public TextView descriptionTv;
		public ImageView checkIv;
	}
}
