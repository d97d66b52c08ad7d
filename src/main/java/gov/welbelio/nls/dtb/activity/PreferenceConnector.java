/*
 * Static helpers that read and write typed values in one private SharedPreferences file named by
 * PREF_NAME; playBeep reads its beep setting through it. Each write opens its own editor and uses
 * commit, which saves synchronously, and the boolean it returns is ignored. Reads return the given
 * default when a key is absent. resetPreferences clears every key in this file and no other file.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceConnector {

    public static final String PREF_NAME = "COPD_Preferences";  // Preference File Name

    public static final int MODE = Context.MODE_PRIVATE;

    public static final String ID = "id";


    public static void writeBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }

    /**
     * Per the SharedPreferences contract, a key stored under another type throws
     * ClassCastException rather than returning the default.
     */
    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void writeInteger(Context context, String key, int value) {
        getEditor(context).putInt(key, value).commit();

    }

    public static int readInteger(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void writeString(Context context, String key, String value) {
        getEditor(context).putString(key, value).commit();
    }

    public static String readString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void writeFloat(Context context, String key, float value) {
        getEditor(context).putFloat(key, value).commit();
    }

    public static float readFloat(Context context, String key, float defValue) {
        return getPreferences(context).getFloat(key, defValue);
    }

    public static void writeLong(Context context, String key, long value) {
        getEditor(context).putLong(key, value).commit();
    }

    public static long readLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    /**
     * clear on its own removes every key in the file; the commit saves that.
     */
    public static void resetPreferences(Context context) {
        getEditor(context).clear().commit();

    }
}
