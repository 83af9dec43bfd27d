/*
 * Asks a server whether a newer build of the app exists and, if so, offers it in a dialog that can
 * be made unskippable. check sends the site, device and OS details as a GET query and compares the
 * returned version number with the installed versionCode. It then either shows the dialog or, when
 * asked to, a toast saying the app is current. Accepting the dialog hands the download address to
 * whatever app handles ACTION_VIEW for it. The Context given to the constructor backs the toasts,
 * the dialog and the package lookups, so it must be able to host an AlertDialog.
 */
package com.brarolix.entity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.R;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class XVersion {

    public static final String TAG = XVersion.class.getSimpleName();
    private Context mContext;

    private ToastHelper mToastHelper;

    public static final int REMIND_NEXT = 1;//下次再提醒
    public static final int NEVER_REMIND = 0;//此版本不再提醒

    public XVersion(Context cxt) {
        mContext = cxt;
        mToastHelper = new ToastHelper(mContext);

    }

    public static final int NO_UPGRADE = 0;
    public static final int NORMAL_UPGRADE = 1;
    public static final int FORCE_UPGRADE = 2;
    /**
     * 检查新版本
     */
    public void check(final boolean showToast) {
        // showToast only governs the "already newest" and error toasts. A server msg is always
        // shown, and an available update always opens the dialog, so a quiet background check can
        // still raise a dialog.
        String url = Config.getBaseUrl() + "/front/version.do";
        LogUtils.d(TAG, "url=" + url);
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(mContext));
        String androidId = Utils.buildAndroidId();
        params.addQueryStringParameter("deviceId", androidId);
        params.addQueryStringParameter("osVersion", Build.VERSION.RELEASE);
        params.addQueryStringParameter("srcDevice", "Android");

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "result=" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A msg field means the server sent a message instead of version data;
                            // it is toasted whatever showToast is, and no version comparison is
                            // made.
                            if (jsonObject.has("msg")) {
                                mToastHelper.showToast(jsonObject.optString("msg"));
                            } else {

                                String appForce = jsonObject.optString("appForce");
                                final String downloadUrl = jsonObject.optString("downloadUrl");
                                String appContent = jsonObject.optString("appContent");
                                // optInt gives 0 when appVersionValue is missing or not a number,
                                // and 0 never exceeds a local code of 0 or more, so such a reply
                                // is handled as "already newest".
                                int versionCode = jsonObject.optInt("appVersionValue");
                                String appVersionName = jsonObject.optString("appVersionName");
                                String appDate = jsonObject.optString("appDate");
                                // This is the installed versionCode, or 0 if the package lookup
                                // fails; in that case any positive server version counts as newer.
                                int localCode = getVersionCode();


                                if (versionCode > localCode) {
                                    // 落后两个及以上版本时强制升级
                                    boolean force = versionCode - 2 >= localCode || appForce.equals("1") ?
                                            true : false;
                                    // Example: server 12 and local 10 gives 10 >= 10, so the
                                    // update is forced; server 11 and local 10 gives 9 >= 10,
                                    // false, so only appForce "1" forces it. The dialog text may
                                    // be empty, since optString falls back to an empty string.
                                    showNewVersionDialog(appContent, downloadUrl, force);
                                } else {
                                    if(showToast) {
                                        mToastHelper.showToast(R.string.already_new_version);
                                    }
                                }
                            }


                        } catch (JSONException e) {
                            // Malformed JSON, or a reply that is not a JSON object, ends up here;
                            // the toast appears only for a check started with showToast.
                            e.printStackTrace();
                            if(showToast) {
                                mToastHelper.showToast(R.string.unknown_error);
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if(showToast) {
                            mToastHelper.showToast(R.string.unknown_error);
                        }

                    }

                });


    }

    /**
     * For a forced update the dialog can't be cancelled, has no cancel button and swallows Back,
     * so the download button is the only way out.
     */
    private void showNewVersionDialog(String content, final String url, final boolean force) {


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(!force);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the key. When the update is not forced, Back is passed
                // on and the cancelable dialog closes.
                return (keyCode == KeyEvent.KEYCODE_BACK && force);
            }
        });
        builder.setTitle(R.string.new_version_hint);
        builder.setMessage(content);
        if(!force) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.setPositiveButton(R.string.check_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the browser opens, even for a forced update, so
                // returning to the app shows no dialog until check runs again.
                dialog.dismiss();
                downloadNewVersion(url);
            }
        });

        Dialog dialog = builder.create();
        // Taps outside are ignored even for a normal update, so only the buttons or Back close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }


    /**
     * An empty address, which optString yields when downloadUrl is absent, shows the error toast
     * instead of launching anything.
     */
    public void downloadNewVersion(String downloadUrl) {
        LogUtils.d(TAG, "downloadNewVersion downloadUrl="+downloadUrl);
        if (TextUtils.isEmpty(downloadUrl)) {
            mToastHelper.showToast(R.string.unknown_error);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            try {
                // startActivity throws if no app can handle the address; that case, and any other
                // exception here, becomes the error toast.
                mContext.startActivity(intent);
            } catch (Exception e) {
                mToastHelper.showToast(R.string.unknown_error);
            }

        }
    }

    /**
     * Falls back to 0 when the package lookup fails.
     */
    private int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public String getVersionName() {
        // "1.0" is returned only if the package lookup fails; otherwise it is whatever versionName
        // the package info holds.
        String versionName = "1.0";
        PackageManager packageManager = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

}
