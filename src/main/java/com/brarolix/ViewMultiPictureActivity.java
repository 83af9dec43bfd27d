/*
 * Pages through a list of picture Uris full screen, starting at a chosen index, with a
 * "current/total" counter in the title. onCreate reads the extras, builds the title bar, then
 * attaches a PicturePagerAdapter. For each page, the adapter inflates a zoomable ImageViewTouch
 * and loads its Uri through the shared ImageLoader. A page-change listener keeps the counter in
 * step as the user swipes.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.utils.ExtraKey;
import com.brarolix.view.ImageViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows pictures full screen, one per page, starting at the picked one. Extras: "uris"
 * (ArrayList of Uri) and ExtraKey.SELECTED_INDEX. A single tap closes the viewer.
 */
public class ViewMultiPictureActivity extends Activity {

    private TextView mTitleTv;
    private ArrayList<Uri> mUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_multi_picture);

        // Without a "uris" extra the list is empty: the pager has zero pages and the title reads
        // "1/0".
        mUris = getIntent().getParcelableArrayListExtra("uris");
        if (mUris == null) {
            mUris = new ArrayList<>();
        }
        // Defaults to the first picture when the extra is missing.
        int index = getIntent().getIntExtra(ExtraKey.SELECTED_INDEX, 0);

        initTitle();

        ViewPager viewPager = (ViewPager) findViewById(R.id.album_view_pager);
        viewPager.setAdapter(new PicturePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        viewPager.setCurrentItem(index);
        // Sets the counter for the start page by hand, e.g. index 2 of 5 Uris shows "3/5". For
        // index 0 the pager does not move, so the listener would not set it.
        updateTitle(index);
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        // The settings icon is shown here and opens SettingActivity, unlike the back icon, which
        // only closes the viewer.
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
                startActivity(new Intent(ViewMultiPictureActivity.this, SettingActivity.class));
            }
        });
    }

    private void updateTitle(int position) {
        // Positions start at zero, so page 0 of 4 pictures shows "1/4".
        mTitleTv.setText((position + 1) + "/" + mUris.size());
    }

    /**
     * Builds pages on demand. Each page's root View is also its key object, matched in
     * isViewFromObject and removed in destroyItem.
     */
    private class PicturePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(ViewMultiPictureActivity.this)
                    .inflate(R.layout.item_view_multi_picture, container, false);
            ImageViewTouch imageView = (ImageViewTouch) view.findViewById(R.id.image);
            // A confirmed single tap on any page closes the viewer, while pinch and drag stay with
            // ImageViewTouch.
            imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            // The Uri's text is the loader's source, so every page goes through the same loader
            // and its memory and disk cache.
            ImageLoader.getInstance().displayImage(mUris.get(position).toString(), imageView);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes pages the pager no longer keeps. A page that comes back into range is
            // inflated and loaded again.
            container.removeView((View) object);
        }
    }
}
