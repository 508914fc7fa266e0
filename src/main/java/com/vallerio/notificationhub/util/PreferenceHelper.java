/*
 * Thin wrapper over the private SharedPreferences file named PULSIFY_ANDROID, which every method
 * opens afresh by that same name. Getters return the caller's default when a key is absent. Each
 * put writes one key and calls commit, which blocks until the write finishes; its success result
 * is dropped.
 */
package com.vallerio.notificationhub.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    public void putLongPref(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PULSIFY_ANDROID", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        // commit runs on the calling thread; on the main thread that write blocks the UI until the
        // file is saved.
        editor.commit();
    }

    public void putStringPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PULSIFY_ANDROID", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public boolean getBooleanPref(Context context, String key, boolean def) {
        SharedPreferences userDetails = context.getSharedPreferences("PULSIFY_ANDROID", Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException if the key was stored with a different type,
        // so each key must keep one type across puts and gets.
        return userDetails.getBoolean(key, def);
    }

    public long getLongPref(Context context, String key, long def) {
        SharedPreferences userDetails = context.getSharedPreferences("PULSIFY_ANDROID", Context.MODE_PRIVATE);
        return userDetails.getLong(key, def);
    }

    public String getStringPref(Context context, String key, String def) {
        SharedPreferences userDetails = context.getSharedPreferences("PULSIFY_ANDROID", Context.MODE_PRIVATE);
        return userDetails.getString(key, def);
    }

    public void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PULSIFY_ANDROID", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
