/*
 * Carries settings from an older named preferences file into the default preferences. Each value
 * keeps its own type.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

public class PreferenceMigrator {
    /**
     * Moves every entry of the old preferences file name into the default preferences, then
     * empties the old file, so the move happens once.
     */
    @SuppressWarnings("unchecked")
    public static void migrate(String name, Context context) {
        SharedPreferences old = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Map<String, ?> entries = old.getAll();
        // An empty old file ends the call before the default file is touched, which is what every
        // later call finds.
        if (entries.isEmpty()) return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A key that already exists in the default file is overwritten by the old value.
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            Object value = entry.getValue();
            // getAll returns boxed values, so each type is matched and written back with its own
            // putter. A value of any other type is not copied.
            if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) value);
            } else if (value instanceof Set) {
                editor.putStringSet(entry.getKey(), (Set<String>) value);
            }
        }
        // commit writes synchronously, so the copies are stored before the old file is cleared. If
        // the process stops in between, the data exists twice rather than not at all.
        editor.commit();
        old.edit().clear().commit();
    }
}
