/*
 * Wraps one private SharedPreferences file named SPConfigInfo with a getter and setter per key:
 * the language code, four numbered name strings, the last temperature set value, and string values
 * for system settings, main probe info, the alarm list and device history. Every method opens the
 * file afresh from the given context; setters use apply, so the in-memory value changes at once
 * while the disk write happens in the background. String getters return null when nothing is
 * stored, and a setter given null removes the key.
 */
package com.calmetia.ble.sunde.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPConfigInfo {
    /**
     * Name of the preferences file shared by every accessor, including deleteAll.
     */
    private static String SP_CONFIG_INFO = "SPConfigInfo";
    /**
     * The key strings, not these field names, identify saved data; changing a string leaves values
     * already saved under the old key unread.
     */
    private static String SP_KEY_LANGUAGE = "SPLanguage";
    private static String SP_KEY_CUSTNAME_0 = "SP_KEY_CUSTNAME_0";
    private static String SP_KEY_CUSTNAME_1 = "SP_KEY_CUSTNAME_1";
    private static String SP_KEY_CUSTNAME_2 = "SP_KEY_CUSTNAME_2";
    private static String SP_KEY_CUSTNAME_3 = "SP_KEY_CUSTNAME_3";
    private static String SP_KEY_LAST_TEMP_SET_VALUE = "SP_KEY_LAST_TEMP_SET_VALUE";
    private static String SP_KEY_SYSTEM_SETTING_INFO = "SP_KEY_SYSTEM_SETTING_INFO";
    private static String SP_KEY_MAIN_PROBE_INFO = "SP_KEY_MAIN_PROBE_INFO";
    private static String SP_KEY_MAIN_ALARM_INFO = "SP_KEY_MAIN_ALARM_INFO";
    /**
     * Holds the whole device history as one string, parsed and rewritten in full by HistoryManager
     * on each change.
     */
    private static String SP_KEY_HISTORY_CONNECTION_DEVICE_INFO = "SP_KEY_HISTORY_CONNECTION_DEVICE_INFO";
    private static String SP_KEY_LAST_CONNECTED_ADDRESS = "SPKeyLastConnectedAddress";



    /**
     * Defaults to 0 when no language was ever stored.
     */
    public static int getLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getInt(SP_KEY_LANGUAGE, 0);
    }

    /**
     * Stores the code as given, with no check against known language positions;
     * LanguageManager.switchLang calls this for every langtype, known or not.
     */
    public static void setLanguage(Context context, int langType) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SP_KEY_LANGUAGE, langType);
        editor.apply();
    }

    /**
     * The four SWSub pairs differ only in their key, index 0 to 3 mapping to SP_KEY_CUSTNAME_0 to
     * SP_KEY_CUSTNAME_3.
     */
    public static String getSWSub0(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SP_KEY_CUSTNAME_0, null);
    }

    /**
     * Passing null removes the stored name, so the getter returns null again.
     */
    public static void setSWSub0(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_CUSTNAME_0, name);
        editor.apply();
    }

    public static String getSWSub1(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SP_KEY_CUSTNAME_1, null);
    }

    public static void setSWSub1(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_CUSTNAME_1, name);
        editor.apply();
    }

    public static String getSWSub2(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SP_KEY_CUSTNAME_2, null);
    }

    public static void setSWSub2(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_CUSTNAME_2, name);
        editor.apply();
    }

    public static String getSWSub3(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SP_KEY_CUSTNAME_3, null);
    }

    public static void setSWSub3(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_CUSTNAME_3, name);
        editor.apply();
    }

    /**
     * Returns -100 when no value was stored; a stored -100 reads the same, so callers cannot tell
     * the two apart.
     */
    public static int getLastTempSetValue(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getInt(SP_KEY_LAST_TEMP_SET_VALUE, -100);
    }

    public static void setLastTempSetValue(Context context, int temp) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SP_KEY_LAST_TEMP_SET_VALUE, temp);
        editor.apply();
    }

    /**
     * Read and written as JSON by SystemSettingManager, which saves defaults on the first read
     * that finds nothing here.
     */
    public static String getSystemSettingInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SP_KEY_SYSTEM_SETTING_INFO, null);
    }

    public static void setSystemSettingInfo(Context context, String json) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_SYSTEM_SETTING_INFO, json);
        editor.apply();
    }

    public static String getMainProbeInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SP_KEY_MAIN_PROBE_INFO, null);
    }

    public static void setMainProbeInfo(Context context, String json) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_MAIN_PROBE_INFO, json);
        editor.apply();
    }

    public static String getAlarmListInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SP_KEY_MAIN_ALARM_INFO, null);
    }

    public static void setAlarmListInfo(Context context, String json) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_MAIN_ALARM_INFO, json);
        editor.apply();
    }

    /**
     * HistoryManager treats both null and an empty string from here as no history.
     */
    public static String getHistoryConnectionInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SP_KEY_HISTORY_CONNECTION_DEVICE_INFO, null);
    }

    public static void setHistoryConnectionInfo(Context context, String json) {
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SP_KEY_HISTORY_CONNECTION_DEVICE_INFO, json);
        // Because apply updates the in-memory copy first, a read right after this call in the same
        // process already sees the new JSON.
        editor.apply();
    }

    /**
     * Clears every key in the file at once, including language, settings and device history, not
     * only one group.
     */
    public static void deleteAll(Context context){
        SharedPreferences preferences = context.getSharedPreferences(SP_CONFIG_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().apply();
    }
}
