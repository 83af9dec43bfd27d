package com.brarolix.view;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is on screen.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Binds the indicator to the pager; it follows the pager's adapter and page changes.
     */
    void setViewPager(ViewPager view);
}
