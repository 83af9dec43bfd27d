/*
 * Adapts a list of picture Uris to grid cells, loading each into its cell through the shared
 * ImageLoader. Each cell has a delete badge that is shown or hidden by the mShowDelete flag. A tap
 * on the badge reports that cell's Uri to the registered ImageDeleteListener. The adapter keeps
 * the caller's list object, so changes the caller makes to it appear after notifyDataSetChanged.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brarolix.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Grid cells of pictures (http, file or content Uris), each with a delete badge while
 * {@link #showDelete(boolean)} is on.
 */
public class ImageAdapter extends BaseAdapter {

    /**
     * Receives the Uri of the cell whose badge was tapped. The adapter itself removes nothing from
     * its list.
     */
    public interface ImageDeleteListener {
        void onImageDelete(Uri uri);
    }

    private Context mContext;
    private ArrayList<Uri> mUriList;
    private boolean mShowDelete = false;
    private ImageDeleteListener mImageDeleteListener;

    public ImageAdapter(Context context, ArrayList<Uri> uriList) {
        mContext = context;
        mUriList = uriList;
    }

    /**
     * Takes effect only when cells are next bound, so a change needs a notifyDataSetChanged to
     * reach cells already on screen.
     */
    public void showDelete(boolean showDelete) {
        mShowDelete = showDelete;
    }

    public void setImageDeleteListener(ImageDeleteListener listener) {
        mImageDeleteListener = listener;
    }

    @Override
    public int getCount() {
        return mUriList.size();
    }

    @Override
    public Uri getItem(int position) {
        return mUriList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
            holder.deleteIv = (ImageView) convertView.findViewById(R.id.iv_delete);
            // The holder travels with the cell as its tag, so a recycled cell skips both
            // findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Uri uri = mUriList.get(position);
        ImageLoader.getInstance().displayImage(uri.toString(), holder.imageView);
        holder.deleteIv.setVisibility(mShowDelete ? View.VISIBLE : View.GONE);
        // A new listener is set at every bind, so a recycled cell's badge reports the Uri it shows
        // now, not the one it showed before.
        holder.deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, tapping the badge does nothing.
                if (mImageDeleteListener != null) {
                    mImageDeleteListener.onImageDelete(uri);
                }
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView imageView;
        ImageView deleteIv;
    }
}
