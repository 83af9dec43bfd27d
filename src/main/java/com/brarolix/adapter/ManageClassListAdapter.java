/*
 * Binds MyClass entries to the rows of item_manage_class_list, showing the name, area, status,
 * class code, major, degree, dates and three counts. The caller's list is held by reference, and
 * each getView reads the current item from it. Row views are recycled through a ViewHolder kept in
 * the view tag, so the ten text views are looked up only when a row is inflated. Every field is
 * rewritten on each bind, and the class code row is shown or hidden per item.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.MyClass;

import java.util.List;

public class ManageClassListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<MyClass> mList;

    class ViewHolder {

        public TextView classNameTv;

        public TextView areaTv;

        public TextView statusTv;

        public TextView classNoTv;

        public TextView majorTv;

        public TextView degreeTv;

        public TextView classDateTv;

        public TextView amountTv;

        public TextView payNumberTv;

        public TextView applyCountTv;

    }

    /**
     * Stores the list reference as given. Later edits to it show up after the host redraws.
     */
    public ManageClassListAdapter(Context context, List<MyClass> list) {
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
        // The position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflates with attachToRoot false so the parent's layout params apply without adding the
        // row to the parent, which the list does itself.
        if (convertView == null) {
            viewHolder = new ViewHolder();

			convertView = mLayoutInflater.inflate(
					R.layout.item_manage_class_list, parent, false);

            viewHolder.classNameTv = (TextView)convertView.findViewById(R.id.tv_class_name);
            viewHolder.areaTv = (TextView)convertView.findViewById(R.id.tv_area);
            viewHolder.statusTv = (TextView)convertView.findViewById(R.id.tv_status);
            viewHolder.classNoTv = (TextView)convertView.findViewById(R.id.tv_class_no);
            viewHolder.majorTv = (TextView)convertView.findViewById(R.id.tv_major);
            viewHolder.degreeTv = (TextView)convertView.findViewById(R.id.tv_degree);
            viewHolder.classDateTv = (TextView)convertView.findViewById(R.id.tv_class_date);
            viewHolder.amountTv = (TextView)convertView.findViewById(R.id.tv_amount);
            viewHolder.payNumberTv = (TextView)convertView.findViewById(R.id.tv_pay_number);
            viewHolder.applyCountTv = (TextView)convertView.findViewById(R.id.tv_apply_count);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        MyClass itemMyClass = mList.get(position);

        viewHolder.classNameTv.setText(itemMyClass.name);
        // Each line is a fixed label plus the field. Concatenation writes a null field as "null"
        // instead of failing.
        viewHolder.areaTv.setText("区域：" + itemMyClass.area);
        viewHolder.statusTv.setText("状态：" + itemMyClass.statusName);

        // TextUtils.isEmpty treats both null and "" as empty and hides the line. Visibility is set
        // in both branches, so a recycled row that was hidden shows again for an item with a code.
        if (TextUtils.isEmpty(itemMyClass.classNo)) {
            viewHolder.classNoTv.setVisibility(View.GONE);
        } else {
            viewHolder.classNoTv.setVisibility(View.VISIBLE);
            viewHolder.classNoTv.setText("班级代码：" + itemMyClass.classNo);
        }

        viewHolder.majorTv.setText("专业：" + itemMyClass.spelName);
        viewHolder.degreeTv.setText("专业程度：" + itemMyClass.degree);
        viewHolder.classDateTv.setText("开课/结课时间：" + itemMyClass.classDate);

        // The three counts are plain concatenations, so any numeric or string value is printed as
        // is.
        viewHolder.amountTv.setText("招生人数：" + itemMyClass.amount);
        viewHolder.payNumberTv.setText("缴费人数：" + itemMyClass.payNum);
        viewHolder.applyCountTv.setText("已报人数：" + itemMyClass.appNum);

        return convertView;
    }
}
