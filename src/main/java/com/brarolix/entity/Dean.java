/*
 * Holds the logged-in partner's account and revenue figures and caches them as one JSON string in
 * the user_prefs shared preferences under the key dean. saveDean stores the string from login as
 * given, getCurrentDean parses it back with Gson, and clear empties the whole preferences file.
 * hasLogin judges login state from XUser instead of this cache.
 */
package com.brarolix.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.brarolix.XApp;

/**
 * 当前登录的合作者
 */
public class Dean {

    // 本项目需求如下字段
    public String id;
    public String userKey;
    public String name;
    public String siteId;
    public String ukey;
    public int pxRefundNum;   //退签数
    public int pxChargeNum;   //收费数
    public int cashTotal;     //交易额(已经赋值到 这里取消)
    public int pxChargeTotal; //培训收入
    public int pxRefundTotal; //培训退款
    public int lxChargeTotal; //联盟收入
    public int lxRefundTotal; //联盟退款
    public int lxChargeNum;   //联盟收费数
    public int lxRefundNum;   //联盟退款书
    
    // 这里是接口需求必须值
    public String userType;
    public String userAreas;  //权限\地区
    public String uuid;
    public String homephone;
    public int sex;
    public String specialties;
    public String postion;
    public String description;
    public String isDeleted;
    public String address;
    public String officephone;
    public String birthday;
    public String rawPassword;
    public String nation;
    public String password;
    public String deptId;
    public String mobile;
    public String orderIndex;
    public String email;
    public String updatedate;
    public String smsExtend;
    public String sysDiscounts;
    public String utype;
    public int dataAuth;

    /**
     * 获取当前登录的接口人员
     * @return 缓存中的人员，未缓存时各字段为空
     */
    public static Dean getCurrentDean(){
        SharedPreferences sp = XApp.getInstance().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        // The {} default makes Gson return a Dean with null strings and zero numbers when nothing
        // was saved, rather than null; a stored string that is not valid JSON makes Gson throw.
        String deanString = sp.getString("dean", "{}");
        Gson gson = new Gson();
        Dean dean = gson.fromJson(deanString, Dean.class);
        return dean;
    }

    //User登录成功后,这里直接在此缓存
    public static void saveDean(String deanString) {
        SharedPreferences sp = XApp.getInstance().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dean", deanString);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getCurrentDean already sees the new string.
        editor.apply();
    }

    public static void clear(){
        SharedPreferences sp = XApp.getInstance().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        // Removes every key in user_prefs, not only dean, so anything else stored in that file
        // goes too.
        sp.edit().clear().apply();
    }

    public static boolean hasLogin() {
        // Login is judged by XUser having a non-empty id; the cached Dean is not read.
        XUser user = XUser.getCurrentUser();
        return user !=null && !TextUtils.isEmpty(user.id);
    }


    public static final String PREFS_USER = "user_prefs";
}
