package moo.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The preferences field is static, so every instance reads and writes the same private "MOOLOCKER"
 * file, bound by the most recent constructor call.
 */
public class PrefsStore {
    private static SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences("MOOLOCKER", Context.MODE_PRIVATE);
    }

    /**
     * Put int into SharedPreferences with 'key' and a int value. Value will be put later
     *
     * @param key   preference key
     * @param value store int in SharedPreferences storage
     */

    public void putInt(String key, int value) {
        // apply updates memory at once and writes to disk asynchronously, so a read right after
        // this sees the new value. Every put method here behaves this way.
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Put string into SharedPreferences with 'key' and a string value. Value will be put later
     *
     * @param key   preference key
     * @param value store string in SharedPreferences storage
     */

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Put string set into SharedPreferences with 'key' and a string values. Values will be put later
     *
     * @param key   preference key
     * @param value store string set in SharedPreferences storage
     */

    public void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    /**
     * Put boolean into SharedPreferences with 'key' and a boolean value. Value will be put later
     *
     * @param key   preference key
     * @param value store boolean in SharedPreferences storage
     */

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Get int value from SharedPreferences. Return default value when not found.
     *
     * @param key          preference key
     * @param defaultValue default value.
     * @return preference key found in file
     */

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Get boolean value from SharedPreferences. Return default value when not found.
     *
     * @param key          preference key
     * @param defaultValue default value.
     * @return preference key found in file
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Get String value from SharedPreferences. Return default value when not found.
     *
     * @param key          preference key
     * @param defaultValue default value.
     * @return preference key found in file
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Get String set value from SharedPreferences. Return default value when not found.
     *
     * @param key          preference key
     * @param defaultValue default value.
     * @return preference key found in file
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // The defaultValue set is returned itself when the key is absent.
        return prefs.getStringSet(key, defaultValue);
    }
}
