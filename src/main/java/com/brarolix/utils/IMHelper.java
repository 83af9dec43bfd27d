package com.brarolix.utils;

import android.content.Context;

import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's IM token. It is kept with the user in XUser.PREFS_USER, so logging out
 * (XUser.clear) drops it too.
 */
public class IMHelper {
    private static final String TAG = IMHelper.class.getSimpleName();
    private static final String KEY_IM_TOKEN = "im_token";

    /**
     * The stored token, "" when none.
     */
    public static String getToken(Context context) {
        return context.getSharedPreferences(XUser.PREFS_USER, Context.MODE_PRIVATE).getString(KEY_IM_TOKEN, "");
    }

    /**
     * The IM user id of the logged-in user: the student's id, or the dean's/teacher's.
     */
    public static String getUserId() {
        return XUser.loginType() == Config.LOGIN_TYPE_STUDENT ? XUser.getCurrentUser().id : Dean.getCurrentDean().id;
    }

    /**
     * Asks the server for the logged-in user's token and stores it. Call after log-in.
     */
    public static void fetchToken(final Context context) {
        String url = Config.getBaseUrl() + Config.XURL.FETCH_IM_TOKEN;
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(context));
        params.addQueryStringParameter("userId", getUserId());

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.d(TAG, "onSuccess result=" + responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if ("200".equals(jsonObject.optString("code"))) {
                        context.getSharedPreferences(XUser.PREFS_USER, Context.MODE_PRIVATE).edit()
                                .putString(KEY_IM_TOKEN, jsonObject.getString("token")).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.d(TAG, "onFailure msg=" + msg);
            }
        });
    }
}
