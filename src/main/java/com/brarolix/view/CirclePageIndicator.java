/*
 * Draws one circle per adapter page of a bound ViewPager plus a filled circle for the current
 * page. It registers itself as the pager's page-change listener; onPageScrolled and onPageSelected
 * store position and offset, and onDraw places circles 3 radii apart along the long axis, sliding
 * the filled one with the scroll or, in snap mode, moving it only when a page is selected.
 * onMeasure sizes the view with the same radius-based spacing.
 */
package com.brarolix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.brarolix.R;

/**
 * One circle per page of the bound ViewPager, the current page's filled (styleable
 * CirclePageIndicator: fillColor, pageColor, strokeColor, strokeWidth, mmRadius, mmCentered, mmSnap,
 * orientation; defaults from the default_circle_indicator_* resources).
 */
public class CirclePageIndicator extends View implements PageIndicator {
    /**
     * Matches android:orientation's horizontal value; any other value lays out vertically.
     */
    private static final int HORIZONTAL = 0;

    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;
    /**
     * Page last selected; in snap mode the filled circle follows only this.
     */
    private int mSnapPage;
    /**
     * How far, from 0 up to 1, the next page has scrolled in past mCurrentPage.
     */
    private float mPageOffset;
    private int mOrientation;
    private boolean mCentered;
    private boolean mSnap;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.CirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_mmCentered,
                res.getBoolean(R.bool.default_circle_indicator_centered));
        mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation,
                res.getInteger(R.integer.default_circle_indicator_orientation));
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
                res.getColor(R.color.default_circle_indicator_page_color)));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
                res.getColor(R.color.default_circle_indicator_stroke_color)));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
                res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
                res.getColor(R.color.default_circle_indicator_fill_color)));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_mmRadius,
                res.getDimension(R.dimen.default_circle_indicator_radius));
        mSnap = a.getBoolean(R.styleable.CirclePageIndicator_mmSnap,
                res.getBoolean(R.bool.default_circle_indicator_snap));
        a.recycle();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Returning early keeps the same pager from getting this listener twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Unhooks the old pager so it stops driving this indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        invalidate();
    }

    private int pageCount() {
        // No pager or no adapter counts as zero pages.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        // Clamps after the adapter shrank: 5 pages down to 3 moves page 4 to page 2.
        if (mCurrentPage >= count) {
            mCurrentPage = count - 1;
        }
        boolean horizontal = mOrientation == HORIZONTAL;
        int longSize = horizontal ? getWidth() : getHeight();
        int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
        int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
        int shortPaddingBefore = horizontal ? getPaddingTop() : getPaddingLeft();
        float threeRadius = mRadius * 3;
        float shortOffset = shortPaddingBefore + mRadius;
        float longOffset = longPaddingBefore + mRadius;
        if (mCentered) {
            // Centres the run of count × 3r in the padded length: width 300, no padding, r 10, 4
            // pages gives 10 + 150 - 60 = 100.
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
        }
        // Shrinks the page fill by half the stroke so the ring, centred on radius r, doesn't cover
        // it; the ring is drawn only when this differs from r.
        float pageFillRadius = mPaintStroke.getStrokeWidth() > 0 ? mRadius - mPaintStroke.getStrokeWidth() / 2.0f : mRadius;
        for (int i = 0; i < count; i++) {
            float drawLong = longOffset + (i * threeRadius);
            float x = horizontal ? drawLong : shortOffset;
            float y = horizontal ? shortOffset : drawLong;
            // A transparent page colour skips the fill.
            if (mPaintPageFill.getAlpha() > 0) {
                canvas.drawCircle(x, y, pageFillRadius, mPaintPageFill);
            }
            if (pageFillRadius != mRadius) {
                canvas.drawCircle(x, y, mRadius, mPaintStroke);
            }
        }
        // Distance from the first circle: page 1, offset 0.5, r 10 gives 30 + 15 = 45, halfway to
        // circle 2.
        float cx = (mSnap ? mSnapPage : mCurrentPage) * threeRadius;
        if (!mSnap) {
            cx += mPageOffset * threeRadius;
        }
        float x = horizontal ? longOffset + cx : shortOffset;
        float y = horizontal ? shortOffset : longOffset + cx;
        canvas.drawCircle(x, y, mRadius, mPaintFill);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the first visible page and positionOffset how much of the next one shows,
        // which lets the fill slide.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        // Only here does mSnapPage change, so snap mode moves once per selection.
        mSnapPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        boolean horizontal = mOrientation == HORIZONTAL;
        // count circles of 2r with gaps of r, plus 1 px: 3 pages at r 10 give 60 + 20 + 1 = 81
        // before padding.
        int longSize = (int) (getPaddingLeft() + getPaddingRight() + (Math.max(count, 1) * 2 * mRadius) + (count - 1) * mRadius + 1);
        int shortSize = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
        int w = horizontal ? longSize : shortSize;
        int h = horizontal ? shortSize : longSize;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }
}
