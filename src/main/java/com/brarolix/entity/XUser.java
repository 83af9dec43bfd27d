/*
 * Keeps the signed-in user's profile in one private SharedPreferences file and rebuilds it on
 * demand. saveUser writes each public field under a key equal to its name, and getCurrentUser
 * reads the same keys back into a fresh object, so a field added to one must also be added to the
 * other. The login type sits in the same file under its own key, and the role checks read it from
 * there rather than from the object. clear wipes the whole file, profile and login type together,
 * and hasLogin combines this profile with the Dean record.
 */
package com.brarolix.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brarolix.XApp;
import com.brarolix.utils.Config;

public class XUser {

    /**
     * Name of the preferences file that every method here opens; renaming it would leave data
     * saved under the old name unread.
     */
    public static final String PREFS_USER = "user_prefs";

    public  String srcDevice;
    public  String siteId;
    public  String tokenId;
    public  String id;
    public  String name;
    public  String gender;
    public  String source;
    public  String cardType;
    public  String cardNo;
    public  String grade;
    public  String gradeName;
    public  String school;
    public  String cellPhone;
    public  String homeTel;
    public  String parentName;
    public  String synTime;
    public  String creator;
    public  String modifier;
    public  String memberId;
    public  String memo;

    public  String stuNo;
    public  String engName;
    public  String checkCardId;
    public  String homeAddress;
    public  String unit;
    public  String genderName;
    public  String birthdayStr;

    /**
     * 获取当前用户信息
     * @return 当前用户
     */
    public static XUser getCurrentUser() {
        // A new object is built on every call, so the result is never null; with nothing saved,
        // every field is empty except synTime. Edits to the returned object stay local until it is
        // passed to saveUser.
        Context cxt = XApp.getInstance();
        XUser user = new XUser();
        SharedPreferences sp = cxt.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        user.srcDevice = sp.getString("srcDevice", "");
        user.siteId = sp.getString("siteId", "");
        user.tokenId = sp.getString("tokenId", "");
        user.id = sp.getString("id", "");
        user.name = sp.getString("name", "");
        user.gender = sp.getString("gender", "");
        user.source = sp.getString("source", "");
        user.cardType = sp.getString("cardType", "");
        user.cardNo = sp.getString("cardNo", "");
        user.grade = sp.getString("grade", "");
        user.gradeName = sp.getString("gradeName", "");
        user.school = sp.getString("school", "");
        user.cellPhone = sp.getString("cellPhone", "");
        user.homeTel = sp.getString("homeTel", "");
        user.parentName = sp.getString("parentName", "");
        // Unlike the other fields, synTime falls back to "0" rather than an empty string when
        // nothing was saved.
        user.synTime = sp.getString("synTime", "0");
        user.creator = sp.getString("creator", "");
        user.modifier = sp.getString("modifier", "");
        user.memberId = sp.getString("memberId", "");
        user.memo = sp.getString("memo", "");

        user.stuNo = sp.getString("stuNo", "");
        user.engName = sp.getString("engName", "");
        user.checkCardId = sp.getString("checkCardId", "");
        user.homeAddress = sp.getString("homeAddress", "");
        user.unit = sp.getString("unit", "");
        user.genderName = sp.getString("genderName", "");
        user.birthdayStr = sp.getString("birthdayStr", "");

        return user;
    }

    /**
     * 存储用户信息
     * @param user 要存储的用户信息
     */
    public static void saveUser(XUser user) {
        // All fields go through one editor and a single apply, so they land together; apply
        // updates the in-memory preferences at once and writes to disk in the background, so a
        // getCurrentUser call right afterwards already sees the new values.
        Context cxt = XApp.getInstance();
        SharedPreferences sp = cxt.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("srcDevice", user.srcDevice);
        editor.putString("siteId", user.siteId);
        editor.putString("tokenId", user.tokenId);
        editor.putString("id", user.id);
        editor.putString("name", user.name);
        editor.putString("gender", user.gender);
        editor.putString("source", user.source);
        editor.putString("cardType", user.cardType);
        editor.putString("cardNo", user.cardNo);
        editor.putString("grade", user.grade);
        editor.putString("gradeName", user.gradeName);
        editor.putString("school", user.school);
        editor.putString("cellPhone", user.cellPhone);
        editor.putString("homeTel", user.homeTel);
        editor.putString("parentName", user.parentName);
        editor.putString("synTime", user.synTime);
        editor.putString("creator", user.creator);
        editor.putString("modifier", user.modifier);
        editor.putString("memberId", user.memberId);
        editor.putString("memo", user.memo);

        editor.putString("stuNo", user.stuNo);
        editor.putString("engName", user.engName);
        editor.putString("checkCardId", user.checkCardId);
        editor.putString("homeAddress", user.homeAddress);
        editor.putString("unit", user.unit);
        editor.putString("genderName", user.genderName);
        editor.putString("birthdayStr", user.birthdayStr);

        editor.apply();
    }

    /**
     * Removes every key in the file, login_type included, so loginType falls back to the student
     * default afterwards.
     */
    public static void clear() {
        Context cxt = XApp.getInstance();
        SharedPreferences sp = cxt.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }
    /**
     * 判断是否有用户登录
     * @return 是否有用户已经登录
     */
    public static boolean hasLogin() {
        // A login counts if either the user profile or the Dean record has a non-empty id. For
        // example, a Dean with an id and an empty user id still gives true. The user can't be null
        // here because getCurrentUser always builds an object.
        XUser user = getCurrentUser();
        Dean dean = Dean.getCurrentDean();
        boolean userLogin = false;
        boolean deanLogin = false;
        if(user != null && !TextUtils.isEmpty(user.id) ){
            userLogin = true;
        }

        if(dean != null && !TextUtils.isEmpty(dean.id)) {
            deanLogin = true;
        }


        return userLogin || deanLogin;
    }

    /**
     * These role checks ignore the instance's fields and read the stored login type, so any XUser
     * object gives the same answer.
     */
    public boolean isStudent() {
        return loginType() == Config.LOGIN_TYPE_STUDENT;
    }

    public boolean isTeacher() {
        return loginType() == Config.LOGIN_TYPE_TEACHER;
    }

    public boolean isDean(){
        return loginType() == Config.LOGIN_TYPE_DEAN;
    }

    public static void saveLoginType(int type) {
        Context cxt = XApp.getInstance();
        SharedPreferences sp = cxt.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("login_type", type);
        editor.apply();
    }

    /**
     * With no type saved, as on first run or after clear, this returns LOGIN_TYPE_STUDENT.
     */
    public static int loginType(){
        Context cxt = XApp.getInstance();
        SharedPreferences sp = cxt.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        return sp.getInt("login_type", Config.LOGIN_TYPE_STUDENT);
    }
}
