/*
 * Lists a class's students with each one's comment count and latest comment, and marks those who
 * have no comment yet with a red dot. getView reuses rows through a ViewHolder held as the row's
 * tag. It derives every shown value from the TeacherComment at that position, with fallbacks for
 * missing count and content.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.TeacherComment;

import java.util.List;

/**
 * One row per student of a class: name, number of comments, the latest comment, and a red dot for
 * a student who has none yet.
 */
public class TeacherCommentAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<TeacherComment> mList;

    class ViewHolder {

        public TextView studentNameTv;

        public TextView commentNumberTv;

        public TextView commentContentTv;

        public ImageView redDotIv;
    }

    /**
     * The list is the caller's own object, so refreshing it in place and calling
     * notifyDataSetChanged updates the rows.
     */
    public TeacherCommentAdapter(Context context, List<TeacherComment> list) {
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
            convertView = mLayoutInflater.inflate(R.layout.item_teacher_comment_list, parent, false);
            viewHolder.studentNameTv = (TextView) convertView.findViewById(R.id.tv_student_name);
            viewHolder.commentNumberTv = (TextView) convertView.findViewById(R.id.tv_comment_number);
            viewHolder.commentContentTv = (TextView) convertView.findViewById(R.id.tv_comment_content);
            viewHolder.redDotIv = (ImageView) convertView.findViewById(R.id.iv_red_dot);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TeacherComment comment = mList.get(position);
        // An empty or null count is taken as "0". For example, commentNum null gives "点评0条" and
        // shows the dot, while "3" gives "点评3条" and hides it.
        String number = TextUtils.isEmpty(comment.commentNum) ? "0" : comment.commentNum;
        viewHolder.studentNameTv.setText(comment.studentName);
        viewHolder.commentNumberTv.setText("点评" + number + "条");
        // When there is no comment text, the placeholder "暂无点评" is shown instead.
        viewHolder.commentContentTv.setText(TextUtils.isEmpty(comment.content) ? "暂无点评" : comment.content);
        // The dot follows the count after the fallback above, so it shows for a missing, empty or
        // "0" count.
        viewHolder.redDotIv.setVisibility("0".equals(number) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
