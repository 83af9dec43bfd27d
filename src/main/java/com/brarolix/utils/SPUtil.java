/*
 * Stores and reads single values in a private SharedPreferences file; getInfo and saveInfo check
 * types in the same order (Boolean, Integer, Long, Float, then text), so a value comes back with
 * its own type when the default passed has that type.
 */
package com.brarolix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in a named SharedPreferences file. The default value's type picks the
 * getter; a value of another type is stored as its text.
 */
public class SPUtil {

    public static Object getInfo(Context context, String prefName, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (defaultValue instanceof Boolean) {
            // Reading a key that was saved with another type makes SharedPreferences throw
            // ClassCastException.
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other type, e.g. a Double 2.5, is read as the string "2.5"; a null default stays
        // null instead of becoming the text "null".
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    public static void saveInfo(Context context, String prefName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // commit writes before returning, unlike apply, and its boolean result is not checked.
        editor.commit();
    }
}
