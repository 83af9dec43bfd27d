/*
 * Lists every comment on one student as rows of date, author, star rating and text. Rows are
 * recycled, with their four views cached in a ViewHolder stored as the row's tag. Every field is
 * set again on each bind, so a reused row never shows an older comment.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.TeacherComment;

import java.util.List;

/**
 * The comments on one student: date, author, stars and text.
 */
public class TeacherCommentSingleAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<TeacherComment> mList;

    class ViewHolder {

        public TextView dateTv;

        public TextView teacherNameTv;

        public RatingBar pointRb;

        public TextView contentTv;
    }

    /**
     * Keeps the caller's list object, so entries added to it show after notifyDataSetChanged.
     */
    public TeacherCommentSingleAdapter(Context context, List<TeacherComment> list) {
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
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_teacher_comment_single, parent, false);
            viewHolder.dateTv = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.teacherNameTv = (TextView) convertView.findViewById(R.id.tv_teacher_name);
            // The rating bar's star count and step come from item_teacher_comment_single.
            viewHolder.pointRb = (RatingBar) convertView.findViewById(R.id.rb_point_value);
            viewHolder.contentTv = (TextView) convertView.findViewById(R.id.tv_comment_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TeacherComment comment = mList.get(position);
        // The creation time is shown as received, without formatting.
        viewHolder.dateTv.setText(comment.createTime);
        viewHolder.teacherNameTv.setText(comment.author);
        // The point value goes straight to the RatingBar, which draws it against the star count
        // set in the layout.
        viewHolder.pointRb.setRating(comment.point);
        viewHolder.contentTv.setText(comment.content);
        return convertView;
    }
}
