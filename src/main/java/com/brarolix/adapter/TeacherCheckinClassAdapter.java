/*
 * Shows each class's check-in summary for a teacher: name, lesson count, times signed, enrolment,
 * a signed/enrolled ratio and the timetable text. getView inflates and caches the six text views
 * once per new row, then fills them from the MyClass at that position. Nothing is selectable here;
 * the adapter only reads the list.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.MyClass;

import java.util.List;

public class TeacherCheckinClassAdapter extends BaseAdapter {
	private List<MyClass> mList;
	private LayoutInflater mLayoutInflater;

	public TeacherCheckinClassAdapter(Context context, List<MyClass> list) {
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
					R.layout.item_teacher_checkin_class_list, parent, false);
			holder.classNameTv = (TextView) convertView
					.findViewById(R.id.tv_class_name);
			holder.courseTimesTv = (TextView) convertView
					.findViewById(R.id.tv_course_times);
			holder.signedCountTv = (TextView) convertView
					.findViewById(R.id.tv_signed_count);
			holder.numberTv = (TextView) convertView
					.findViewById(R.id.tv_number);
			holder.percentTv = (TextView) convertView
					.findViewById(R.id.tv_percent_of_signed);
			holder.timetableInfoTv = (TextView) convertView.findViewById(R.id.tv_timetable_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MyClass _class = mList.get(position);
		holder.classNameTv.setText(_class.name);
		holder.courseTimesTv.setText("课次：" + _class.times);
		holder.signedCountTv.setText("已点到次数：" + _class.signNum);
		holder.numberTv.setText("人数：" + _class.appNum);
		// The ratio is written as raw numbers, not a computed percentage, so no division happens.
		// For example, signNum 8 and appNum 10 gives "到课率：(8/10)", and an appNum of 0 shows as
		// "(8/0)" instead of failing.
		holder.percentTv.setText("到课率：(" + _class.signNum + "/" + _class.appNum + ")");
		// The newline puts the timetable text on its own line below the label.
		holder.timetableInfoTv.setText("上课时间地点：\n" + _class.timeable);
		return convertView;
	}

	class ViewHolder {
		public TextView classNameTv;
		public TextView courseTimesTv;
		public TextView signedCountTv;
		public TextView numberTv;
		public TextView percentTv;
		public TextView timetableInfoTv;
	}
}
