/*
 * Binds MyComment entries to the rows of item_my_comment_list, showing date, class name, author,
 * rating and content. The caller's list is used directly. A ViewHolder kept in each row's tag
 * avoids repeated view lookups on recycled rows. A single adapter-wide flag, set through
 * showIndicator, decides whether every row shows the right arrow.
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
import com.brarolix.entity.MyComment;

import java.util.List;

public class MyCommentAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<MyComment> mList;

    /**
     * Defaults to false, so arrows are hidden until showIndicator(true) is called.
     */
    private boolean mShowIndicator;

    class ViewHolder {

        public ImageView remindDotIv;

        public TextView dateTv;

        public TextView classNameTv;

        public TextView teacherNameTv;

        public RatingBar pointRb;

        public TextView commentTv;

        public ImageView indicatorIv;
    }

    public MyCommentAdapter(Context context, List<MyComment> list) {
        mList = list;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Does not call notifyDataSetChanged. Rows already on screen keep their arrow state until they
     * rebind, so call this before setting the adapter or notify afterwards.
     */
    public void showIndicator(boolean show) {
        mShowIndicator = show;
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
        // Uses the position as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // On a fresh row, the views are looked up once and cached in the tag. Recycled rows take
        // the holder back from that tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.item_my_comment_list,
                parent, false);

            viewHolder.remindDotIv = (ImageView)convertView.findViewById(R.id.iv_remind_dot);
            viewHolder.dateTv = (TextView)convertView.findViewById(R.id.tv_date);
            viewHolder.classNameTv = (TextView)convertView.findViewById(R.id.tv_class_name);
            viewHolder.teacherNameTv = (TextView)convertView.findViewById(R.id.tv_teacher_name);
            viewHolder.pointRb = (RatingBar)convertView.findViewById(R.id.rb_point_value);
            viewHolder.commentTv = (TextView)convertView.findViewById(R.id.tv_comment_value);
            viewHolder.indicatorIv = (ImageView)convertView.findViewById(R.id.iv_right_arrow);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        MyComment comment = mList.get(position);
        viewHolder.dateTv.setText(comment.createTime);
        viewHolder.classNameTv.setText(comment.className);
        viewHolder.teacherNameTv.setText(comment.author);
        viewHolder.commentTv.setText(comment.content);
        // The RatingBar takes a float, and point is passed straight through.
        viewHolder.pointRb.setRating(comment.point);

        // The arrow follows the flag on every bind, whether the row view is new or recycled.
        viewHolder.indicatorIv.setVisibility(mShowIndicator ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
