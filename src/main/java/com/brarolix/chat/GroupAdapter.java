/*
 * Shows MGroup names in item_group rows, with a borderless avatar view and backgrounds alternating
 * by position. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.brarolix.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.view.CircleImageView;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
	public static final String TAG = GroupAdapter.class.getSimpleName();
	private Context mContext;
	private List<MGroup> mGroupList;

	public GroupAdapter(Context context, List<MGroup> list) {
		mContext = context;
		mGroupList = list;
	}

	@Override
	public int getCount() {
		return mGroupList.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so layout params declared on the item_group root are not
			// applied.
			view = View.inflate(mContext, R.layout.item_group, null);
			holder.avatarIv = (CircleImageView) view.findViewById(R.id.iv_avatar);
			holder.nameTv = (TextView) view.findViewById(R.id.tv_name);
			holder.avatarIv.setBorderWidth(0);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		MGroup group = mGroupList.get(position);
		holder.nameTv.setText(group.getGroupName());
		// Set on every bind because a recycled row can move between even and odd positions;
		// position 0 gets light grey, position 1 white, and so on.
		if (position % 2 == 0) {
			view.setBackgroundColor(0xffededed);
		} else {
			view.setBackgroundColor(0xffffffff);
		}
		return view;
	}

	public final class ViewHolder {
		public CircleImageView avatarIv;
		public TextView nameTv;
	}
}
