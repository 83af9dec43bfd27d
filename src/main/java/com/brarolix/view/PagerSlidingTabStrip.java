/*
 * Draws a horizontally scrollable row of text tabs for a ViewPager and keeps it in step with the
 * pager. setViewPager must be called after the pager has an adapter. It builds one TextView per
 * page, wires each tab's click to setCurrentItem and registers a page listener that calls select.
 * select records the current index in mCurrent, recolours the tabs and invalidates. onDraw then
 * paints the underline, the indicator under the tab at mCurrent and the dividers between tabs.
 */
package com.brarolix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarolix.R;

/**
 * The tab row over a ViewPager: one tab per page titled by the adapter's getPageTitle; a tap
 * selects the page, and the selected tab is underlined by the indicator and shown in
 * zlkjSelectedTabTextColor.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * The only child of the scroll view; it holds the tabs in page order, so child i is the tab
     * for page i.
     */
    private final LinearLayout mTabs;
    private final Paint mPaint = new Paint();
    private ViewPager mPager;
    private int mIndicatorColor;
    private int mUnderlineColor;
    private int mDividerColor;
    private int mIndicatorHeight;
    private int mUnderlineHeight;
    private int mDividerPadding;
    private int mTabPadding;
    private int mTabBackground;
    private boolean mShouldExpand;
    private boolean mTextAllCaps;
    private int mTextColor = 0xff666666;
    private int mSelectedTextColor;
    /**
     * Index of the selected tab; onDraw reads it, and an index with no tab draws no indicator.
     */
    private int mCurrent;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tab row to the strip's width when the tabs are narrower,
        // which lets the weighted layout in setViewPager spread them out.
        setFillViewport(true);
        // Without this the view group skips onDraw, and the underline, indicator and dividers
        // would never be painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        mTabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
        mIndicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, 0xff1e88e5);
        mUnderlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, 0x1a000000);
        mDividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, 0x1a000000);
        mIndicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(3));
        mUnderlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(1));
        mDividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dp(12));
        mTabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(24));
        mTabBackground = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
        mShouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, false);
        mTextAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, true);
        // With no selected-colour attribute, the selected tab text takes the indicator colour read
        // above, so this line must come after that one.
        mSelectedTextColor = a.getColor(R.styleable.PagerSlidingTabStrip_zlkjSelectedTabTextColor, mIndicatorColor);
        a.recycle();
    }

    /**
     * Converts density-independent pixels to pixels and truncates; at density 2.0, dp(3) gives 6.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // An adapter is required because the tab count and the titles both come from it.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Clearing first lets the strip be bound again without keeping the old tabs.
        mTabs.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = pager.getAdapter().getPageTitle(i);
            // A null title gives an empty tab; with all caps on, the title is uppercased in the
            // default locale and loses any styling spans.
            tab.setText(title == null ? "" : mTextAllCaps ? title.toString().toUpperCase() : title);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            if (mTabBackground != 0) {
                tab.setBackgroundResource(mTabBackground);
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // When expanding, width 0 with weight 1 splits the row equally, so three tabs in a
            // 900-pixel strip get 300 each; otherwise each tab is as wide as its text plus
            // padding.
            mTabs.addView(tab, mShouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page at once, since the listener only reports later page
        // changes.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        mCurrent = position;
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            ((TextView) mTabs.getChildAt(i)).setTextColor(i == position ? mSelectedTextColor : mTextColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        mPaint.setColor(mUnderlineColor);
        // The thin underline spans the whole tab row, which can be wider than the visible area
        // when the row scrolls.
        canvas.drawRect(0, height - mUnderlineHeight, mTabs.getWidth(), height, mPaint);
        // getChildAt gives null for an index with no tab, for example before any tabs are built,
        // and the check below then skips the indicator.
        View tab = mTabs.getChildAt(mCurrent);
        if (tab != null) {
            mPaint.setColor(mIndicatorColor);
            canvas.drawRect(tab.getLeft(), height - mIndicatorHeight, tab.getRight(), height, mPaint);
        }
        mPaint.setColor(mDividerColor);
        // Stops one short, so a divider is drawn at the right edge of every tab except the last,
        // inset by mDividerPadding at top and bottom.
        for (int i = 0; i < mTabs.getChildCount() - 1; i++) {
            View t = mTabs.getChildAt(i);
            canvas.drawLine(t.getRight(), mDividerPadding, t.getRight(), height - mDividerPadding, mPaint);
        }
    }
}
