/*
 * Shows a count as a white-on-red rounded label and lays it over another view. setTargetView puts
 * the badge into a FrameLayout with the target, reusing the target's parent when that is already a
 * FrameLayout and otherwise swapping a new FrameLayout into the target's slot. setBadgeGravity and
 * setBadgeMargin then change the badge's FrameLayout.LayoutParams, which the constructor creates.
 */
package com.brarolix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red count badge drawn over a target view: setTargetView wraps the target in a FrameLayout
 * that also holds the badge. A count of 0 or less hides the badge.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        int padding = dip(4);
        setPadding(padding, 0, padding, 0);
        setMinWidth(dip(16));
        setMinHeight(dip(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // A radius of half the 16 dp minimum height makes a one-digit badge a circle and longer
        // counts a pill.
        background.setCornerRadius(dip(8));
        setBackground(background);
        // The badge starts hidden until a positive count is set.
        setBadgeCount(0);
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setBadgeGravity(int gravity) {
        // The cast holds because the constructor sets FrameLayout params and setTargetView adds
        // the badge without replacing them.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    public void setBadgeMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Arguments are in dp: 4 becomes 6 px at density 1.5.
        params.setMargins(dip(left), dip(top), dip(right), dip(bottom));
        setLayoutParams(params);
    }

    /**
     * Puts the badge over target: the target's place in its parent goes to a FrameLayout holding
     * the target and the badge.
     */
    public void setTargetView(View target) {
        // Detaching first lets the badge move to a new target; a null target just removes it.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            parent.addView(this);
            return;
        }
        // Index and params are read before removal so the container takes the target's exact slot
        // and size in the old parent.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        container.setLayoutParams(params);
        // The target keeps its width and height but needs FrameLayout params, since the container
        // now holds the old ones.
        target.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height));
        container.addView(target);
        container.addView(this);
        parent.addView(container, index);
    }

    private int dip(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
