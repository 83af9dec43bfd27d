/*
 * Shows a teacher's past homework with hand-in and grading counts and three actions per row:
 * grade, edit and delete. Clicks are not handled here but forwarded to an optional
 * ManageHomeworkListener set with setManageHomeworkListener; with no listener, taps do nothing.
 * Deleting is split: the delete button only reports the id, and removeItem drops that entry from
 * the caller's list and redraws.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.THomework;

import java.util.List;

public class TeacherHistoryHomeworkAdapter extends BaseAdapter {
	private Context mContext;
	private List<THomework> mList;
	private LayoutInflater mLayoutInflater;
	/**
	 * May stay null; every click handler checks it before calling.
	 */
	private ManageHomeworkListener mListener;
	
	public TeacherHistoryHomeworkAdapter(Context context, List<THomework> list) {
		mContext = context;
		mList = list;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Scans from the start, removes only the first item whose id equals homeworkId, and then
	 * stops. With no match the list is left unchanged but is still notified. Each item's id must
	 * be non-null. The list is the caller's own, so the caller sees the removal too.
	 */
	public void removeItem(String homeworkId) {
		for (int i = 0; i < mList.size(); i ++) {
			THomework homework = mList.get(i);
			if (homework.id.equals(homeworkId)) {
				mList.remove(i);
				break;
			}
		}
		
		notifyDataSetChanged();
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
			convertView = mLayoutInflater.inflate(R.layout.item_teacher_history_homework,
					parent, false);
			holder.homeworkTitleTv = (TextView) convertView.findViewById(R.id.tv_homework_title);
			holder.classNameTv = (TextView) convertView.findViewById(R.id.tv_class_name);
			holder.dateTv = (TextView) convertView.findViewById(R.id.tv_date);
			holder.handInNumberTv = (TextView) convertView.findViewById(R.id.tv_hand_in_number);
			holder.correctNumberTv = (TextView) convertView.findViewById(R.id.tv_correct_number);
			holder.correctHomeworkTv = (TextView) convertView.findViewById(R.id.tv_correct_homework);
			holder.modifyTv = (TextView) convertView.findViewById(R.id.tv_modify);
			holder.deleteTv = (TextView) convertView.findViewById(R.id.tv_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final THomework homework = mList.get(position);
		holder.homeworkTitleTv.setText(homework.title);
		holder.classNameTv.setText(homework.className);
		holder.dateTv.setText(homework.createTime);
		holder.handInNumberTv.setText("上交：" + homework.doNum + "/" + homework.allNum);
		holder.correctNumberTv.setText("批改：" + homework.discussNum + "/" + homework.allNum);
		// The row's current item is stored as the view's tag and read back on click. A recycled
		// row therefore reports the homework it now shows, not the one it was first bound to.
		holder.correctHomeworkTv.setTag(homework);
		// A new listener is attached on every bind and replaces the previous one on that view.
		holder.correctHomeworkTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				THomework homework = (THomework) v.getTag();
				if (mListener != null) {
					mListener.onCorrectHomework(homework);
				}
			}
		});
		holder.modifyTv.setTag(homework);
		holder.modifyTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				THomework homework = (THomework) v.getTag();
				if (mListener != null) {
					mListener.onModifyHomework(homework);
				}
			}
		});
		// The delete button stores only the id string as its tag, so its handler casts the tag to
		// String. The other two buttons carry the whole THomework.
		holder.deleteTv.setTag(homework.id);
		holder.deleteTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String homeworkId = (String) v.getTag();
				if (mListener != null) {
					mListener.onDeleteHomework(homeworkId);
				}
			}
		});
		return convertView;
	}
	
	public interface ManageHomeworkListener {
		void onCorrectHomework(THomework homework);
		void onModifyHomework(THomework homework);
		void onDeleteHomework(String homeworkId);
	}
	
	public void setManageHomeworkListener(ManageHomeworkListener listener) {
		mListener = listener;
	}
	
	class ViewHolder {
		public TextView homeworkTitleTv;
		public TextView classNameTv;
		public TextView dateTv;
		public TextView handInNumberTv;
		public TextView correctNumberTv;
		public TextView correctHomeworkTv;
		public TextView modifyTv;
		public TextView deleteTv;
	}

}
