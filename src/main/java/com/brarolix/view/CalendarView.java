/*
 * Draws a month grid and maps taps back to dates. Three Calendars share the work: mMonth is pinned
 * to the 1st of the shown month and fixes the layout, mSelected holds the tapped day and mToday
 * marks today. onDraw and onTouchEvent use the same 7-column, ROWS-row grid, so any change to cell
 * geometry must be made in both.
 */
package com.brarolix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * A month calendar: a title row ("‹ 2017年3月 ›", the arrows change the month), a row of weekday
 * names and six rows of days, Sunday first. Tapping a day of the shown month selects it and
 * reports it through OnItemClickListener.OnItemClick(Date). Starts on today.
 */
public class CalendarView extends View {
    /**
     * Title row, weekday row and six day rows.
     */
    private static final int ROWS = 8;
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Calendar mMonth = Calendar.getInstance();
    private final Calendar mSelected = Calendar.getInstance();
    private final Calendar mToday = Calendar.getInstance();
    private OnItemClickListener mListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pinning day 1 lets offset read the weekday of the 1st.
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Rows are 3/4 as tall as a cell is wide: width 700 gives 100 px cells, 75 px rows and
        // height 600.
        int height = resolveSize(width / 7 * 3 / 4 * ROWS, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /** Cells before the 1st of the shown month in the first week row. */
    private int offset() {
        // A month starting on Wednesday gives 4 - 1 = 3 empty cells.
        return mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / 7f, cellH = getHeight() / (float) ROWS;
        mPaint.setTextSize(cellH * 0.45f);
        mPaint.setColor(Color.BLACK);
        // Baseline that centres text vertically in a cell; ascent is negative, so it lands below
        // mid-height.
        float base = cellH / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
        canvas.drawText("‹", cellW / 2, base, mPaint);
        canvas.drawText(mMonth.get(Calendar.YEAR) + "年" + (mMonth.get(Calendar.MONTH) + 1) + "月", getWidth() / 2f, base, mPaint);
        canvas.drawText("›", getWidth() - cellW / 2, base, mPaint);
        mPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cellW * i + cellW / 2, cellH + base, mPaint);
        }
        int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int cell = offset() + day - 1;
            // Day cells start at row 2: offset 3, day 10 gives cell 12, column 5, row 3.
            float cx = cellW * (cell % 7) + cellW / 2, top = cellH * (2 + cell / 7);
            boolean selected = sameDay(mSelected, day), today = sameDay(mToday, day);
            if (selected) {
                mPaint.setColor(0xFF1E88E5);
                canvas.drawCircle(cx, top + cellH / 2, Math.min(cellW, cellH) * 0.42f, mPaint);
            }
            // Selected wins over today for the text colour.
            mPaint.setColor(selected ? Color.WHITE : today ? 0xFFE53935 : Color.BLACK);
            canvas.drawText(String.valueOf(day), cx, top + base, mPaint);
        }
    }

    private boolean sameDay(Calendar c, int day) {
        return c.get(Calendar.YEAR) == mMonth.get(Calendar.YEAR) && c.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH)
                && c.get(Calendar.DAY_OF_MONTH) == day;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for the down event keeps the gesture coming; only the lift acts.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        int col = (int) (event.getX() / (getWidth() / 7f)), row = (int) (event.getY() / (getHeight() / (float) ROWS));
        if (row == 0) {
            if (col == 0 || col == 6) {
                // Only the two outer title cells change the month; the rest of the title row does
                // nothing.
                mMonth.add(Calendar.MONTH, col == 0 ? -1 : 1);
                invalidate();
            }
            return true;
        }
        // Inverse of the cell formula in onDraw; min clamps a tap on the right edge that gives
        // column 7. Row 3, column 5, offset 3 gives day 10; weekday-row taps fail the row check
        // below.
        int day = (row - 2) * 7 + Math.min(col, 6) - offset() + 1;
        if (row >= 2 && day >= 1 && day <= mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            // The shown month is copied before setting the day so the selection gets the right
            // year and month.
            mSelected.setTime(mMonth.getTime());
            mSelected.set(Calendar.DAY_OF_MONTH, day);
            invalidate();
            if (mListener != null) {
                mListener.OnItemClick(mSelected.getTime());
            }
        }
        return true;
    }

    public interface OnItemClickListener {
        void OnItemClick(Date date);
    }
}
