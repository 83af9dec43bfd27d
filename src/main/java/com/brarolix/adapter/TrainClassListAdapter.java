/*
 * Binds a list of MyClass records to list rows, each showing the name and labelled area, status,
 * optional class code, major, degree, apply limit and timetable. getView reuses recycled rows
 * through a ViewHolder kept in the row's tag. A flag set by showNetworkNumbers decides in every
 * getView call whether the network-applicant and queue counts appear. showNetworkNumbers only
 * stores the flag, so rows already on screen change only when they are bound again, for example
 * after notifyDataSetChanged.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.MyClass;

import java.util.List;

public class TrainClassListAdapter extends BaseAdapter {

	/**
	 * Kept by reference, not copied, so changes the caller makes to this list show up in getCount
	 * and getView.
	 */
	private List<MyClass> mList;
	private LayoutInflater mLayoutInflater;
	/**
	 * Off by default; read on each bind rather than when a row is first inflated.
	 */
	private boolean mShowNetworkNumbers = false;
	
	public TrainClassListAdapter(Context context, List<MyClass> list) {
		mList = list;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	public void showNetworkNumbers(boolean isShow) {
		mShowNetworkNumbers = isShow;
	}
	
	public boolean getShowNetworkNumbers() {
		return mShowNetworkNumbers;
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
	public long getItemId(int index) {
		
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated and its child views looked up only once; a recycled convertView reuses
		// the holder stored in its tag.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Passing parent with attachToRoot false applies the row's layout params while leaving
			// the ListView to add the view itself.
			convertView = mLayoutInflater.inflate(R.layout.item_train_class_list, parent, false);
			viewHolder.classNameTv = (TextView) convertView.findViewById(R.id.tv_class_name);
			viewHolder.areaTv = (TextView) convertView.findViewById(R.id.tv_area);
			viewHolder.statusTv = (TextView) convertView.findViewById(R.id.tv_status);
			viewHolder.classNoTv = (TextView) convertView.findViewById(R.id.tv_class_no);
			viewHolder.majorTv = (TextView) convertView.findViewById(R.id.tv_major);
			viewHolder.degreeTv = (TextView) convertView.findViewById(R.id.tv_degree);
			viewHolder.applyLimitTv = (TextView) convertView.findViewById(R.id.tv_apply_limit);
			viewHolder.classDateTv = (TextView) convertView.findViewById(R.id.tv_class_date);
			viewHolder.netApplyNumTv = (TextView) convertView.findViewById(R.id.tv_net_apply_num);
			viewHolder.queuingNumTv  = (TextView) convertView.findViewById(R.id.tv_queuing_num);
			viewHolder.netApplyNumLayout = (LinearLayout) convertView.findViewById(R.id.layout_net_apply_num);
			
			convertView.setTag(viewHolder);
		}  else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		MyClass itemMyClass = mList.get(position);
		viewHolder.classNameTv.setText(itemMyClass.name);
		
		viewHolder.areaTv.setText("区域：" + itemMyClass.area);
		viewHolder.statusTv.setText("状态：" + itemMyClass.frontStatusName);
		// Visibility is set in both branches because a recycled row may still be GONE from an
		// earlier item; a null or empty classNo hides the code line.
		if (TextUtils.isEmpty(itemMyClass.classNo)) {
			viewHolder.classNoTv.setVisibility(View.GONE);
		} else {
			viewHolder.classNoTv.setVisibility(View.VISIBLE);
			viewHolder.classNoTv.setText("班级代码：" + itemMyClass.classNo);
		}
		viewHolder.majorTv.setText("专业：" + itemMyClass.spelName);
		viewHolder.degreeTv.setText("专业程度：" + itemMyClass.degree);
		viewHolder.applyLimitTv.setText("报名限制：" + itemMyClass.applyLimit);
		viewHolder.classDateTv.setText("课表信息：" + itemMyClass.timeable);
		// For the same recycling reason the counts layout is shown or hidden on every bind; when
		// hidden, its texts keep the last values they were given but are not drawn.
		if (mShowNetworkNumbers) {
			viewHolder.netApplyNumLayout.setVisibility(View.VISIBLE);
			viewHolder.netApplyNumTv.setText("网招人数：" + itemMyClass.netApplyNum);
			viewHolder.queuingNumTv.setText("预约人数：" + itemMyClass.queuingNum);
		} else {
			viewHolder.netApplyNumLayout.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Holds the child views of one inflated row so binding skips repeated findViewById calls.
	 */
	class ViewHolder {
		public TextView classNameTv;
		public TextView classNoTv;
		public TextView statusTv;
		public TextView areaTv;
		public TextView majorTv;
		public TextView degreeTv;
		public TextView applyLimitTv;
		public TextView classDateTv;
		public TextView netApplyNumTv;
		public TextView queuingNumTv;
		public LinearLayout netApplyNumLayout;
	}

}
