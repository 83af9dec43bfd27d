/*
 * Shows students as rows with a name, a rating and a text. An edit mode swaps each row's arrow for
 * a checkbox. Selection lives in mSelectedList and is changed only through toggleItemState,
 * selectAll and deselectAll. Each of these, and setEditMode, calls notifyDataSetChanged so the
 * visible rows rebind. getView reads mEditMode and the selection on every bind, so recycled rows
 * always reflect the current state. Selection is kept even when edit mode is switched off.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.CorrectStudent;

import java.util.ArrayList;
import java.util.List;

public class CorrectStudentAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<CorrectStudent> mList;

    /**
     * Membership is tested with contains and remove, which use CorrectStudent.equals.
     */
    private List<CorrectStudent> mSelectedList;

    /**
     * Starts false, so rows first show the arrow.
     */
    private boolean mEditMode;

    class ViewHolder {
        public TextView studentNameTv;

        public TextView commentTv;

        public ImageView indicatorIv;

        public ImageView checkIv;

        public RatingBar pointRb;
    }

    public CorrectStudentAdapter(Context context, List<CorrectStudent> list) {
        mList = list;
        mLayoutInflater = LayoutInflater.from(context);
        mSelectedList = new ArrayList<CorrectStudent>();
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Adds the student if absent and removes it if present. Repeated toggles therefore never leave
     * duplicates in the list.
     */
    public void toggleItemState(CorrectStudent student) {
        if (mSelectedList.contains(student)) {
            mSelectedList.remove(student);
        } else {
            mSelectedList.add(student);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Clearing first keeps students who were already selected from being added twice.
        mSelectedList.clear();
        mSelectedList.addAll(mList);
        notifyDataSetChanged();
    }

    public void deselectAll() {
        mSelectedList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself. Later toggles change what the caller holds, and the
     * caller's edits change what getView checks.
     */
    public List<CorrectStudent> getSelectedList() {
        return mSelectedList;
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
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.item_correct_student_list,
                parent, false);

            viewHolder.studentNameTv = (TextView)convertView
                .findViewById(R.id.tv_student_name);
            viewHolder.pointRb = (RatingBar)convertView.findViewById(R.id.rb_point_value);
            viewHolder.commentTv = (TextView)convertView.findViewById(R.id.tv_comment_value);
            viewHolder.indicatorIv = (ImageView)convertView
                .findViewById(R.id.iv_right_arrow);
            viewHolder.checkIv = (ImageView)convertView.findViewById(R.id.iv_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        CorrectStudent student = mList.get(position);

        viewHolder.studentNameTv.setText(student.studentName);
        viewHolder.commentTv.setText(student.discussTime);
        viewHolder.pointRb.setRating(student.point);

        // Both views get their visibility set in each branch. Otherwise a recycled row could keep
        // the other mode's state.
        if (mEditMode) {
            viewHolder.indicatorIv.setVisibility(View.GONE);
            viewHolder.checkIv.setVisibility(View.VISIBLE);

            // Chooses the checked or normal checkbox drawable for this row on every bind.
            boolean checked = mSelectedList.contains(student);
            viewHolder.checkIv
                .setImageResource(checked ? R.drawable.check_box_checked
                    : R.drawable.check_box_normal);
        } else {
            viewHolder.indicatorIv.setVisibility(View.VISIBLE);
            viewHolder.checkIv.setVisibility(View.GONE);
        }

        return convertView;
    }

}
