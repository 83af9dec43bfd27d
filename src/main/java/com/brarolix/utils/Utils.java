package com.brarolix.utils;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brarolix.R;
import com.brarolix.XApp;

public class Utils {

    /**
     * Shows the loading dialog (layout loading) and returns it, so that the caller can dismiss it.
     */
    public static Dialog createAndShowLoadingDialog(Context context, boolean cancelable) {
        Dialog dialog = new Dialog(context, R.style.loadingDialogStyle);
        dialog.setContentView(R.layout.loading);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void hideSoftIfPossible(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The device's Android id, which the server takes as the device id.
     */
    public static String buildAndroidId() {
        return Settings.Secure.getString(XApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
