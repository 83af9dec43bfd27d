/*
 * Binds the user's class applications, as MyClass entries, to the rows of item_my_class_list.
 * Status, reservation number, deadline, major and limits are rendered as labelled text. A pay
 * button appears only on rows whose applyStatus is "1". A click on it reads the applyId stored in
 * the button's tag and passes it to the optional MyClassListListener set through setListener. Rows
 * are recycled through a ViewHolder in the view tag, so every field, including the pay button's
 * visibility, tag and click handler, is rewritten on each bind.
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

public class MyClassListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<MyClass> mList;

    /**
     * Public and settable directly or through setListener. It is read at click time, so a listener
     * set after binding still receives clicks.
     */
    public MyClassListListener mListener;

    class ViewHolder {
        public TextView classNameTv;

        public TextView areaTv;

        public TextView statusTv;

        public TextView classNoTv;

        public TextView reserveNoTv;

        public TextView deadDateTv;

        public TextView majorTv;

        public TextView degreeTv;

        public TextView applyLimitTv;

        public TextView classDateTv;

        public TextView payNowTv;
    }

    public MyClassListAdapter(Context context, List<MyClass> list) {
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

			convertView = mLayoutInflater.inflate(
					R.layout.item_my_class_list, parent, false);

            viewHolder.classNameTv = (TextView)convertView.findViewById(R.id.tv_class_name);
            viewHolder.areaTv = (TextView)convertView.findViewById(R.id.tv_area);
            viewHolder.statusTv = (TextView)convertView.findViewById(R.id.tv_status);
            viewHolder.classNoTv = (TextView)convertView.findViewById(R.id.tv_class_no);
            viewHolder.reserveNoTv = (TextView)convertView.findViewById(R.id.tv_reserve_no);
            viewHolder.deadDateTv = (TextView)convertView.findViewById(R.id.tv_dead_date);
            viewHolder.majorTv = (TextView)convertView.findViewById(R.id.tv_major);
            viewHolder.degreeTv = (TextView)convertView.findViewById(R.id.tv_degree);
            viewHolder.applyLimitTv = (TextView)convertView.findViewById(R.id.tv_apply_limit);
            viewHolder.classDateTv = (TextView)convertView.findViewById(R.id.tv_class_date);
            viewHolder.payNowTv = (TextView)convertView.findViewById(R.id.tv_pay_now);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        MyClass itemMyClass = mList.get(position);

        viewHolder.classNameTv.setText(itemMyClass.name);
        viewHolder.areaTv.setText("区域：" + itemMyClass.area);
        // The status shown is applyStatusName, the per-application status.
        viewHolder.statusTv.setText("状态：" + itemMyClass.applyStatusName);

        // Null or empty hides the class code. Both branches set visibility, so recycled rows do
        // not keep a stale state.
        if (TextUtils.isEmpty(itemMyClass.classNo)) {
            viewHolder.classNoTv.setVisibility(View.GONE);
        } else {
            viewHolder.classNoTv.setVisibility(View.VISIBLE);
            viewHolder.classNoTv.setText("班级代码：" + itemMyClass.classNo);
        }

        viewHolder.reserveNoTv.setText("预约号：" + itemMyClass.reserveNo);
        viewHolder.deadDateTv.setText("过期时间：" + itemMyClass.deadDate);
        viewHolder.majorTv.setText("专业：" + itemMyClass.spelName);
        viewHolder.degreeTv.setText("专业程度：" + itemMyClass.degree);
        viewHolder.applyLimitTv.setText("报名限制：" + itemMyClass.applyLimit);
        viewHolder.classDateTv.setText("开课/结课时间：" + itemMyClass.classDate);

        // Calling equals on the literal means a null applyStatus just hides the button. Only the
        // exact string "1" shows it.
        if ("1".equals(itemMyClass.applyStatus)) {
            viewHolder.payNowTv.setVisibility(View.VISIBLE);
            // The id travels in the view tag, so the handler reads the id of the item bound last,
            // even after the row is recycled.
            viewHolder.payNowTv.setTag(itemMyClass.applyId);
            // A new listener object is attached on each bind of a payable row.
            viewHolder.payNowTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String id = (String)v.getTag();
                    // With no listener set, clicks do nothing.
                    if (mListener != null) {
                        mListener.payNow(id);
                    }
                }
            });
        } else {
            // Hides the button. Its old tag and handler remain on the view but are unreachable
            // while it is gone.
            viewHolder.payNowTv.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setListener(MyClassListListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by the host screen to act on a pay request for the given application id.
     */
    public interface MyClassListListener {
        void payNow(String applyId);
    }

}
