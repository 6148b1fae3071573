/*
 * Scans a string for a trigger token made of triggerBase plus _ON or _OFF and keeps the result as
 * a boolean preference under prefKey. updatePrefBase writes it, isPrefValueOn reads it back, and
 * getTriggeredConfigByUrl returns the token itself.
 */
package jp.pelleria.components

import android.content.SharedPreferences
import java.util.regex.Pattern

class PreferenceTrigger(private val sp: SharedPreferences, private val prefKey: String, private val triggerBase: String) {

    fun updatePrefBase(check: String, onChanged: (Boolean) -> Unit = {}): Boolean {
        // The _ON test runs first, so a string holding both tokens stores true.
        return if (check.contains(triggerBase + "_ON")) {
            sp.edit().putBoolean(prefKey, true).apply()
            onChanged(true)
            true
        } else if (check.contains(triggerBase + "_OFF")) {
            sp.edit().putBoolean(prefKey, false).apply()
            onChanged(false)
            true
        } else {
            false
        }
    }

    fun isPrefValueOn(value: Boolean = true): Boolean {
        return sp.getBoolean(prefKey, value)
    }

    fun getTriggeredConfigByUrl(url: String): String? {
        val pattern = Pattern.compile(triggerBase + "_(ON|OFF)")
        val matcher = pattern.matcher(url)
        if (matcher.find()) {
            // find returns the first match only, e.g. base X in "a?X_OFF&X_ON" gives X_OFF.
            return matcher.group()
        }
        return null
    }
}
