package com.veldelia.brite.constant

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Base class which provides `SharedPreference` helper methods.
 */
open class BasePreference(context: Context) {

    /**
     * Uses the default shared preferences file, so every instance reads and writes the same keys.
     */
    var preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Set a preference of a given [key] and a [value].
     */
    fun savePreference(key: String, value: Boolean?) {
        preferences.edit().putBoolean(key, value!!).commit()
    }

    /**
     * Set a preference of a given [key] and a [value].
     */
    fun savePreference(key: String, value: Float) {
        preferences.edit().putFloat(key, value).commit()
    }

    fun savePreference(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    /**
     * Set a preference of a given [key] and a [value].
     */
    fun savePreference(key: String, value: Int) {
        preferences.edit().putInt(key, value).commit()
    }

    fun savePreference(key: String, value: Long) {
        preferences.edit().putLong(key, value).commit()
    }

    /**
     * Get a boolean preference of a given [key].
     *
     * @return Preference value if it exists, else false.
     */
    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun getFloat(key: String): Float {
        return preferences.getFloat(key, 0F)
    }

    fun getLong(key: String): Long {
        return preferences.getLong(key, 0)
    }

    fun getString(key: String): String {
        return preferences.getString(key, "")!!
    }

    fun getInt(key: String): Int {
        return preferences.getInt(key, 0)
    }

    /**
     * Clear shared preferences.
     */
    fun clear() {
        preferences.edit().clear().commit()
    }

}
