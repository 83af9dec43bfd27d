/*
 * Feeds a ListView with one row per Timetable from the list it was given, keeping that list by
 * reference. getView inflates the row layout only when there is no view to recycle, caches its six
 * TextViews in a ViewHolder stored as the view's tag, and on every call fills them from the entry
 * at the position, with a fixed Chinese label before each value.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.Timetable;

import java.util.List;

/**
 * 课表：one row per class of the chosen day.
 */
public class TimetableAdapter extends BaseAdapter {
    /**
     * The same list object the caller passed in; getCount and getView read it on each call.
     */
    private List<Timetable> mList;
    private LayoutInflater mLayoutInflater;

    public TimetableAdapter(Context context, List<Timetable> list) {
        mList = list;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Timetable getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id follows the row's place in the list, not the
        // entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle; the findViewById lookups then run
        // once per inflated row instead of once per bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_timetable_list, parent, false);
            viewHolder.classNameTv = (TextView) convertView.findViewById(R.id.tv_class_name);
            viewHolder.timetableInfoTv = (TextView) convertView.findViewById(R.id.tv_timetable_info);
            viewHolder.majorTv = (TextView) convertView.findViewById(R.id.tv_major);
            viewHolder.degreeTv = (TextView) convertView.findViewById(R.id.tv_degree);
            viewHolder.termTv = (TextView) convertView.findViewById(R.id.tv_term);
            viewHolder.dateRangeTv = (TextView) convertView.findViewById(R.id.tv_date_range);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row carries the ViewHolder that was set as its tag when it was inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Timetable timetable = mList.get(position);
        viewHolder.classNameTv.setText(timetable.clazzName);
        viewHolder.timetableInfoTv.setText("上课时间：" + timetable.timeable);
        viewHolder.majorTv.setText("专业：" + timetable.spelName);
        viewHolder.degreeTv.setText("专业程度：" + timetable.degree);
        // Year and term share one line, joined by a space; string concatenation prints a null
        // field as "null".
        viewHolder.termTv.setText("学年/学期：" + timetable.year + " " + timetable.term);
        viewHolder.dateRangeTv.setText("开课/结课日期：" + timetable.beginTime + "至" + timetable.endTime);
        return convertView;
    }

    class ViewHolder {
        public TextView classNameTv;
        public TextView timetableInfoTv;
        public TextView majorTv;
        public TextView degreeTv;
        public TextView termTv;
        public TextView dateRangeTv;
    }
}
