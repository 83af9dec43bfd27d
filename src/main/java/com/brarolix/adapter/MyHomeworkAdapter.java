/*
 * Binds SHomework entries to rows with the title, class, course count, date and progress, plus
 * action buttons. The do-homework button opens MyHomeworkDetailActivity with the row's id under
 * the "homework_id" extra. The delete button passes the row's reWorkId to an optional
 * MyHomeworkCallback set by the host. Both ids are carried in the buttons' tags, and the handlers
 * are reattached on every bind, so recycled rows act on the item they currently show. Navigation
 * happens inside the adapter, while deletion is left to the host through the callback.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brarolix.MyHomeworkDetailActivity;
import com.brarolix.R;
import com.brarolix.entity.SHomework;
import com.brarolix.utils.LogUtils;

import java.util.List;

public class MyHomeworkAdapter extends BaseAdapter {

    private static final String TAG = MyHomeworkAdapter.class.getSimpleName();

    private LayoutInflater mLayoutInflater;

    /**
     * Kept for starting the detail activity from the click handler as well as for inflating rows.
     */
    private Context mContext;

    private List<SHomework> mList;

    /**
     * Optional and read at click time. It may be null, in which case delete clicks do nothing.
     */
    private MyHomeworkCallback mCallback;

    class ViewHolder {

        public TextView homeworkTitleTv;

        public TextView classNameTv;

        public TextView courseTimesTv;

        public TextView dateTv;

        public TextView progressTv;

        public Button doHomeworkBtn;

        public Button handInHomeworkBtn;

        public Button deleteBtn;
    }

    public MyHomeworkAdapter(Context context, List<SHomework> list) {
        mContext = context;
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
        // A fresh row looks up all eight views once and stores the holder in its tag. A recycled
        // row reuses the holder from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.item_my_homework_list,
                parent, false);

            viewHolder.homeworkTitleTv = (TextView)convertView
                .findViewById(R.id.tv_homework_title);
            viewHolder.classNameTv = (TextView)convertView
                .findViewById(R.id.tv_class_name);
            viewHolder.courseTimesTv = (TextView)convertView
                .findViewById(R.id.tv_course_times);
            viewHolder.dateTv = (TextView)convertView.findViewById(R.id.tv_date);
            viewHolder.progressTv = (TextView)convertView.findViewById(R.id.tv_progress);
            viewHolder.doHomeworkBtn = (Button)convertView
                .findViewById(R.id.btn_do_homework);
            viewHolder.handInHomeworkBtn = (Button)convertView
                .findViewById(R.id.btn_hand_in_homework);
            viewHolder.deleteBtn = (Button)convertView.findViewById(R.id.btn_delete);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        SHomework homework = mList.get(position);
        viewHolder.homeworkTitleTv.setText(homework.title);
        viewHolder.classNameTv.setText("班级：" + homework.className);
        // The course count label shows the RNUM field as is.
        viewHolder.courseTimesTv.setText("课次：" + homework.RNUM);
        viewHolder.dateTv.setText("时间：" + homework.createTime);
        viewHolder.progressTv.setText("进度：" + homework.statusName);

        // Stores the homework id on the button so the shared handler logic reads the id of the
        // row's current item.
        viewHolder.doHomeworkBtn.setTag(homework.id);
        viewHolder.doHomeworkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String id = (String)v.getTag();
                LogUtils.d(TAG, "homework id is " + id);

                // The context passed to the constructor starts the activity. With a non-Activity
                // context, Android requires FLAG_ACTIVITY_NEW_TASK for this call.
                Intent intent = new Intent(mContext, MyHomeworkDetailActivity.class);
                intent.putExtra("homework_id", id);
                mContext.startActivity(intent);
            }
        });

        // The delete button carries reWorkId, a different field from the id used to open the
        // detail screen.
        viewHolder.deleteBtn.setTag(homework.reWorkId);
        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String reWorkId = (String)v.getTag();
                LogUtils.d(TAG, "homework id is " + reWorkId);

                // Deletion itself is left to the host. The adapter only passes the id out and does
                // not change mList.
                if (mCallback != null) {
                    mCallback.onDeleteHomework(reWorkId);
                }
            }
        });

        return convertView;
    }

    /**
     * Can be set or replaced at any time, since each click reads mCallback when it happens.
     */
    public void setMyHomeworkCallback(MyHomeworkCallback callback) {
        mCallback = callback;
    }

    /**
     * Implemented by the host to delete the homework record identified by reWorkId.
     */
    public interface MyHomeworkCallback {
        void onDeleteHomework(String reWorkId);
    }

}
