package com.talvovia.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * The settings file of versions that kept their settings, data version included, in a store of
 * their own instead of the default preferences. DataMigrator reads its version when the default
 * preferences hold none, and then imports its entries.
 */
public class LegacyPrefs {

    /** The name of the legacy settings store. */
    static final String PREFS_NAME = "SettingsPref";

    /**
     * @return the data version stored in the legacy settings (as an int or as a string), or -1
     *         when there is none
     */
    public static int getLegacyVersion(Context c) {
        Object version = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll().get("version");
        // A version stored as a string must hold only digits; any other text throws
        // NumberFormatException.
        return version == null ? -1 : Integer.parseInt(version.toString());
    }

    /**
     * Copies every legacy setting into the default preferences, then gives each the type it is
     * read in now, since DataMigrator applies the settings right after the import.
     */
    @SuppressWarnings("unchecked")
    public static void importLegacyPreferences(Activity c) {
        SharedPreferences legacy = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        // Each value is written with its own put method, so an int stays an int and a boolean a
        // boolean.
        for (Map.Entry<String, ?> e : legacy.getAll().entrySet()) {
            Object value = e.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(e.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(e.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(e.getKey(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(e.getKey(), (Float) value);
            } else if (value instanceof Set) {
                editor.putStringSet(e.getKey(), (Set<String>) value);
            } else {
                // Strings and any other type end up as a string.
                editor.putString(e.getKey(), String.valueOf(value));
            }
        }
        // commit writes before it returns, so migrateSettings reads the imported values.
        editor.commit();
        SettingsActivity.migrateSettings(c);
    }
}
