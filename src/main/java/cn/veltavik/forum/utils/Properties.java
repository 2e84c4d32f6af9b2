/*
 * Wraps one private SharedPreferences file as a lazily created singleton, reading with fallback
 * defaults and writing each value synchronously. Getters return "" or 0 for missing keys, and
 * setters return the singleton so calls can be chained.
 */
package cn.veltavik.forum.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Properties {
    private static final String propertiesName = "SSSC_PROPERTY";
    /**
     * Static, so every constructor call repoints all instances to the preferences of the newest
     * context.
     */
    private static SharedPreferences preferences;
    private static Properties prSharedPreferences;
    private Context context;
    public static final String NAME = "username";
    public static final String LOGIN = "islogin";
    public static final String MODE = "mode";
    public static final String WELCOME = "welcome";
    public static final String l = "";

    public Properties(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(propertiesName,
                Context.MODE_PRIVATE);
    }

    /**
     * Keeps the first context it is given and ignores later ones once the instance exists; it is
     * not synchronized.
     */
    public static Properties getInstance(Context context) {
        if (prSharedPreferences == null) {
            prSharedPreferences = new Properties(context);
        }
        return prSharedPreferences;
    }

    public String getStringProperty(String name) {
        return preferences.getString(name, "");
    }

    public int getIntProperty(String name) {
        return preferences.getInt(name, 0);
    }

    public Properties setStringProperty(String name, String value) {
        // commit() writes to disk before returning, so a read that follows, or an exit of the
        // process, sees the value.
        preferences.edit().putString(name, value).commit();
        return prSharedPreferences;
    }

    public Properties setLongProperty(String name, long value) {
        preferences.edit().putLong(name, value).commit();
        return prSharedPreferences;
    }

    public Properties setIntProperty(String name, int value) {
        preferences.edit().putInt(name, value).commit();
        return prSharedPreferences;
    }

    public long getLongProperty(String name) {
        return preferences.getLong(name, 0l);
    }


}
