/*
 * Wraps the private SharedPreferences file "tms_pref" with int and long getters and setters;
 * PushConfig reads the same file through the static preferences method. Missing keys read as 0
 * unless a default is given. Writes use apply, so they reach disk asynchronously, while reads in
 * the same process see the new value at once.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push SDK's run-time state, kept in one SharedPreferences file.
 */
public class PrefStore {
    public static final String NAME = "tms_pref";

    private final SharedPreferences prefs;

    public PrefStore(Context context) {
        prefs = preferences(context);
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
