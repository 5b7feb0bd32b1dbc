/*
 * Thin wrapper over one private SharedPreferences file that returns fixed defaults for missing
 * keys and saves each write with apply.
 */
package app.services

import android.content.Context
import android.content.SharedPreferences

class PreferenceStore(context: Context) {
    private val appContext = context

    private fun getPreferences(): SharedPreferences {
        return appContext.getSharedPreferences(
            "com.fenvedex.freevpn_XYJlU_TbI_TYT_IIOTEP9JI_prefs",
            Context.MODE_PRIVATE
        )
    }

    fun getBoolean(key: String): Boolean {
        return getPreferences().getBoolean(key, false)
    }

    fun getLong(key: String): Long {
        return getPreferences().getLong(key, 0L)
    }

    fun getString(key: String): String {
        // orEmpty turns a null result into an empty string, so callers never see null.
        return getPreferences().getString(key, "").orEmpty()
    }

    fun putBoolean(key: String, value: Boolean) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        getPreferences().edit().putBoolean(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        getPreferences().edit().putLong(key, value).apply()
    }

    fun putString(key: String, value: String) {
        getPreferences().edit().putString(key, value).apply()
    }
}
