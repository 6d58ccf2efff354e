/*
 * Persists small app state in the default SharedPreferences: two boolean flags for push
 * registration and token binding, each with a get/set pair and a false default, plus string lists
 * kept under caller-chosen keys as JSON text via Gson. Every method looks the store up again from
 * the passed Context, so callers hold no handle. Every write goes through apply(), which updates
 * the in-memory values at once and saves to disk in the background.
 */
package com.torrodex.treehole.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class AppSettings {
    private static final String KEY_IS_REGISTERED_PUSH = "is_registered_push";
    private static final boolean DEFAULT_IS_REGISTERED_PUSH = false;

    private static final String KEY_IS_BIND_PUSH_TOKEN = "is_bind_push_token";
    private static final boolean DEFAULT_IS_BIND_PUSH_TOKEN = false;

    public static boolean isRegisteredPush(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_IS_REGISTERED_PUSH, DEFAULT_IS_REGISTERED_PUSH);
    }

    public static void setIsRegisteredPush(Context context, boolean isRegisteredPush) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_IS_REGISTERED_PUSH, isRegisteredPush);
        editor.apply();
    }

    public static boolean isBindPushToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_IS_BIND_PUSH_TOKEN, DEFAULT_IS_BIND_PUSH_TOKEN);
    }

    public static void setIsBindPushToken(Context context, boolean isBindPushToken) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_IS_BIND_PUSH_TOKEN, isBindPushToken);
        editor.apply();
    }

    /**
     * Answer lists share one store with the push flags, so a caller key equal to either flag key
     * would overwrite that flag.
     */
    public static void saveAnswerList(Context context, String key, ArrayList<String> pathList){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, new Gson().toJson(pathList));
        editor.apply();
    }

    /**
     * Returns null when nothing was saved under the key; otherwise the JSON text is read back as a
     * list of strings, so a saved ["a","b"] comes back as a two-element list.
     */
    public static ArrayList<String> restoreAnswerList(Context context, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String value = prefs.getString(key, null);
        if (value != null){
            return new Gson().fromJson(value, new TypeToken<ArrayList<String>>() {}.getType());
        } else {
            return null;
        }
    }

    public static void removeAnswerList(Context context, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(key);
        editor.apply();
    }

    /**
     * The returned instance is discarded; the call only makes the first lookup of the default
     * preferences happen here rather than at a later read.
     */
    public static void init(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
    }
}
