/*
 * Lists GroupMember names in item_group_member rows, with backgrounds alternating by position and
 * a send button in each row that opens a private RongIM chat with that member. Rows are recycled
 * through a ViewHolder kept in the view's tag. The button's tag carries the position it was last
 * bound to, so the click listener looks up the member at click time.
 */
package com.brarolix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brarolix.R;
import com.brarolix.view.CircleImageView;

import io.rong.imkit.RongIM;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
	public static final String TAG = GroupMemberAdapter.class.getSimpleName();
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Shows a default portrait while loading, for an empty URI and on failure, with memory and
	 * disk caching off; RGB_565 stores 2 bytes per pixel instead of 4.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.rc_default_portrait)
			.showImageForEmptyUri(R.drawable.rc_default_portrait).showImageOnFail(R.drawable.rc_default_portrait).cacheInMemory(false)
			.cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	private Context mContext;
	private List<GroupMember> mGroupMemberList;
	private LayoutInflater mInflater;

	public GroupMemberAdapter(Context context, List<GroupMember> list) {
		mContext = context;
		mGroupMemberList = list;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mGroupMemberList.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroupMemberList.get(position);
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
			view = mInflater.inflate(R.layout.item_group_member, parent, false);
			holder.avatarIv = (CircleImageView) view.findViewById(R.id.iv_avatar);
			holder.nameTv = (TextView) view.findViewById(R.id.tv_name);
			holder.sendBtn = (Button) view.findViewById(R.id.btn_send_msg);
			holder.avatarIv.setBorderWidth(0);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		GroupMember gm = mGroupMemberList.get(position);
		holder.nameTv.setText(gm.userName);
		// Re-tagged on every bind because the row may be recycled; a row first bound at position 0
		// and reused at position 7 then sends to member 7.
		holder.sendBtn.setTag(position);
		if (position % 2 == 0) {
			view.setBackgroundColor(0xffededed);
		} else {
			view.setBackgroundColor(0xffffffff);
		}

		// A new listener replaces the previous one on each bind, so it never refers to a stale
		// row.
		holder.sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the position from the clicked button's tag instead of using the getView
				// argument, which the inner parameter named view also shadows.
				int pos = (Integer) view.getTag();
				GroupMember gm = (GroupMember) getItem(pos);
				// The member's userId is the chat target and userName its title.
				RongIM.getInstance().startPrivateChat(mContext, gm.userId, gm.userName);
			}
		});
		return view;
	}

	public final class ViewHolder {
		public CircleImageView avatarIv;
		public TextView nameTv;
		public Button sendBtn;
	}
}
