/*
 * Wraps the app-private SharedPreferences file named AppPreferences. Writes use apply(), so a read
 * right after a put already sees the new value. The write to disk happens later.
 */
package com.alrelor.lite

import android.content.Context
import android.content.SharedPreferences

class AppPreferences private constructor(private val prefs: SharedPreferences) {
    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)
    /**
     * The elvis operator turns a null result from SharedPreferences into the default, so callers
     * always get a non-null String.
     */
    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        // the app's own preferences, taken from the running App each time
        val instance get() = AppPreferences(App.instance.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE))
    }
}
