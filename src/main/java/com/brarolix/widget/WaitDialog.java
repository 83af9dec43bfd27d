package com.brarolix.widget;

import android.app.Dialog;
import android.content.Context;

import com.brarolix.R;

/**
 * The loading dialog (layout loading) that a screen keeps while it uploads.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context, R.style.loadingDialogStyle);
        setContentView(R.layout.loading);
        setCancelable(false);
    }
}
