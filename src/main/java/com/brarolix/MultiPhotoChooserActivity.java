/*
 * Shows the images of one local folder in a grid and lets the user tick images up to a combined
 * limit of nine, which also counts the images LocalImageHelper already reports through
 * getCurrentSize. onCreate loads the folder on a background thread and then binds an ImagesAdapter
 * on the UI thread. Each cell's checkbox reports to this activity's onCheckedChanged, which keeps
 * mCheckedItems and the done-button counter in step. The done button returns the original Uris of
 * the ticked files under "photo_uris" with RESULT_OK, and tapping a thumbnail opens
 * ViewBitmapActivity for that image.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brarolix.utils.LocalImageHelper;
import com.brarolix.utils.LocalImageHelper.LocalFile;
import com.brarolix.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class MultiPhotoChooserActivity extends Activity implements OnCheckedChangeListener {
	private GridView mGridView;
	private TextView mTitleTv;
	private Button mDoneButton;
	private ToastHelper mToastHelper;
	private String mFolderName;
	private LocalImageHelper mImageHelper = LocalImageHelper.getInstance();
	/**
	 * Files ticked on this screen, in tick order, which also sets the order of the returned Uris.
	 * Grid cells are recycled, so this list is the only record of the selection, and each cell
	 * reads it again to restore its checkbox.
	 */
	private List<LocalImageHelper.LocalFile> mCheckedItems = new ArrayList<LocalImageHelper.LocalFile>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_photo_chooser);

		// Closes the screen before any helper or view wiring if the shared image helper has not
		// been set up; the return keeps onCreate from reading the intent or starting the load.
		if (!LocalImageHelper.getInstance().isInited()) {
			finish();
			return;
		}
		mToastHelper = new ToastHelper(this);

		initUI();

		// The folder name is used both as the lookup key for the helper and as the screen title.
		mFolderName = getIntent().getExtras().getString("local_folder_name");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Scanning local images runs off the UI thread, and only the adapter binding is
				// posted back, because views may be touched only on the UI thread. A null folder
				// leaves the grid empty and the title unset.
				mImageHelper.initImage();
				final List<LocalFile> pictures = mImageHelper.getFolder(mFolderName);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pictures != null) {
							ImagesAdapter adapter = new ImagesAdapter(MultiPhotoChooserActivity.this, pictures);
							mTitleTv.setText(mFolderName);
							mGridView.setAdapter(adapter);
						}
					}
				});
			}
		}).start();
		// reset the result flag before the user picks anything
		LocalImageHelper.getInstance().setResultOk(false);
	}

	private void initUI() {
		mGridView = (GridView) findViewById(R.id.grid_view);
		mTitleTv = (TextView) findViewById(R.id.tv_title);
		View leftBtn = findViewById(R.id.iv_back);
		mDoneButton = (Button) findViewById(R.id.btn_done);

		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mDoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the result from the original Uri of each ticked file; with nothing
				// ticked, an empty list is still returned with RESULT_OK.
				ArrayList<Uri> photos = new ArrayList<Uri>();
				for (LocalFile file : mCheckedItems) {
					photos.add(Uri.parse(file.getOriginalUri()));
				}
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("photo_uris", photos);
				setResult(RESULT_OK, intent);

				finish();
			}
		});

	}

	/**
	 * Binds each LocalFile to a grid cell that shows its thumbnail and a checkbox whose tag holds
	 * that file.
	 */
	public class ImagesAdapter extends BaseAdapter {
		List<LocalFile> paths;
		private LayoutInflater inflater;
		DisplayImageOptions options;

		public ImagesAdapter(Context _context, List<LocalFile> _paths) {
			this.paths = _paths;
			inflater = LayoutInflater.from(_context);

			// Thumbnails are cached in memory but not on disk, and they are decoded as RGB_565,
			// which uses two bytes per pixel instead of four.
			options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).showImageForEmptyUri(0) // 空URL显示的图片
					.showImageOnFail(0) // 下载失败显示的图片
					.showImageOnLoading(0) // 图片正在加载时显示的图片
					.bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer()) // 显示图片设置（圆角或渐显等）
					.build();
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public LocalFile getItem(int i) {
			return paths.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled view that has no holder tag is treated like a new one and inflated again.
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_multi_photo_chooser, parent, false);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				// The listener is attached once per inflated cell, and it is the activity itself,
				// so every checkbox change goes to onCheckedChanged.
				viewHolder.checkBox.setOnCheckedChangeListener(MultiPhotoChooserActivity.this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final LocalFile localFile = paths.get(position);
			ImageLoader.getInstance().displayImage(localFile.getThumbnailUri(), new ImageViewAware(viewHolder.imageView), options,
					loadingListener, null);
			// The tag must be set before setChecked. On a recycled cell, setChecked fires
			// onCheckedChanged, which reads the tag. For example, if a cell last showed ticked
			// file A and now shows unticked file B, the event carries B, and A stays selected. A
			// file that is already in the list is neither added twice nor removed.
			viewHolder.checkBox.setTag(localFile);
			viewHolder.checkBox.setChecked(mCheckedItems.contains(localFile));
			viewHolder.imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MultiPhotoChooserActivity.this, ViewBitmapActivity.class);
					intent.putExtra("photo", Uri.parse(localFile.getOriginalUri()));
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			ImageView imageView;
			CheckBox checkBox;
		}
	}

	/**
	 * After a thumbnail loads, multiplies its drawable by a light grey of 238 per channel, which
	 * dims it slightly: a white pixel of 255 ends up at about 238. Failures such as a null
	 * drawable are only logged.
	 */
	SimpleImageLoadingListener loadingListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
			if (!TextUtils.isEmpty(imageUri)) {
				try {
					((ImageView) view).getDrawable().setColorFilter(Color.argb(255, 238, 238, 238), PorterDuff.Mode.MULTIPLY);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Keeps mCheckedItems in step with the checkbox state. Unchecking removes the tagged file if
	 * it is present. Checking adds the file only while the local count plus the helper's current
	 * size stays below nine. For example, with 3 held elsewhere and 6 ticked here, 6 + 3 >= 9, so
	 * a seventh tick is refused.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		LocalFile localFile = (LocalFile) button.getTag();
		if (!isChecked) {
			if (mCheckedItems.contains(localFile)) {
				mCheckedItems.remove(localFile);

			}
		} else {
			if (!mCheckedItems.contains(localFile)) {
				if (mCheckedItems.size() + LocalImageHelper.getInstance().getCurrentSize() >= 9) {
					mToastHelper.showToast("最多选择9张图片");
					// Reverting the box calls this method again with isChecked false. The file is
					// not in the list, so that pass only refreshes the label, and this return
					// skips a second refresh.
					button.setChecked(false);
					return;
				} else {
					mCheckedItems.add((LocalFile) button.getTag());
				}
			}
		}
		// The label counts both sources against the limit: 2 ticked here plus 1 already held shows
		// (3/9). When both are zero, the count is left out.
		if (mCheckedItems.size() + LocalImageHelper.getInstance().getCurrentSize() > 0) {
			mDoneButton.setText("完成" + "(" + (mCheckedItems.size() + LocalImageHelper.getInstance().getCurrentSize()) + "/9)");
		} else {
			mDoneButton.setText("完成");
		}
	}

}
