/*
 * Shows one image full-screen, zoomable, from a Uri passed in the launching intent, and loads it
 * with Universal Image Loader. onCreate builds the display options, reads the Uri, and then calls
 * initTitle, initUI and initValues in that order. initValues depends on mImageView, which initUI
 * assigns, so the order matters. The back icon and a confirmed single tap on the image both finish
 * the activity. The settings icon opens SettingActivity on top of it.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brarolix.utils.LogUtils;
import com.brarolix.view.ImageViewTouch;

/**
 * View bitmap activity.
 */
public class ViewBitmapActivity extends Activity {

    private static final String TAG = ViewBitmapActivity.class.getSimpleName();

    public static final String PATH = "path";

    /**
     * Assigned in initUI. It must be set before initValues hands it to the loader.
     */
    private ImageViewTouch mImageView;

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private DisplayImageOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_bitmap);

        // A resource id of 0 means no placeholder is shown while loading, for an empty Uri, or on
        // failure. Images are cached in memory and on disk, and EXIF orientation is applied.
        // RGB_565 uses 16 bits per pixel, half of ARGB_8888, and has no alpha channel.
        mOptions = new DisplayImageOptions.Builder().showImageOnLoading(0)
            .showImageForEmptyUri(0).showImageOnFail(0).cacheInMemory(true)
            .cacheOnDisk(true).considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The "photo" extra is a precondition: the log line and initValues both call toString on
        // it.
        Uri uri = getIntent().getParcelableExtra("photo");

        LogUtils.d(TAG, "uri=" + uri.toString());
        initTitle();
        initUI();
        initValues(uri);
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        // Clears the title so the bar shows only its icons.
        titleTv.setText(null);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);

        // The settings icon is made visible here, so this screen shows it whatever its state in
        // the layout.
        settingIv.setVisibility(View.VISIBLE);

        backIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ViewBitmapActivity.this, SettingActivity.class));
            }
        });
    }

    private void initUI() {
        mImageView = (ImageViewTouch) findViewById(R.id.image);

        mImageView
            .setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

                @Override
                public void onSingleTapConfirmed() {
                    ViewBitmapActivity.this.finish();
                }

            });
    }

    private void initValues(Uri uri) {
        // Loading runs asynchronously. Both listener arguments are null, so success or failure
        // goes unobserved here.
        mImageLoader.displayImage(uri.toString(), mImageView, mOptions, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
