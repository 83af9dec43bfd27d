/*
 * Shows short toasts through one helper instance, cancelling the toast it showed last before each
 * new one so messages don't queue behind it.
 */
package com.brarolix.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts, replacing the one still on screen.
 */
public class ToastHelper {

    private Context mContext;
    private Toast mToast;

    public ToastHelper(Context context) {
        // The application context keeps the helper from holding an activity; the passed context is
        // used when it has none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void showToast(int resId) {
        showToast(mContext.getString(resId));
    }

    public void showToast(String text) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
