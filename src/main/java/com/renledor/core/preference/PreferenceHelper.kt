/*
 * Reads and writes app settings in the default SharedPreferences, and each getter supplies a
 * fallback when its key is absent. A setter and its getter use the same key, and collections are
 * stored as one comma-joined string that is split again on read. Writes go through apply, so they
 * are committed asynchronously.
 */
package com.renledor.core.preference

import android.content.Context
import android.os.Environment

import androidx.preference.PreferenceManager

object PreferenceHelper {

    fun getAccessToken(context: Context, source: String?): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The key is the source followed by "Token". A null source becomes the text "null" in the
        // template, so it reads and writes the key "nullToken".
        return preferences.getString("${source}Token", null)
    }

    fun getBackup(context: Context, key: String): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString(key, null)
    }

    fun getCollections(context: Context): List<String> {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The default is split on the comma alone, giving "Читаю" and " Прочитано" with a leading
        // space. setCollections joins with a bare ",", so a name that contains a comma comes back
        // as two entries.
        val defaultCollections = "Читаю, Прочитано"
        val collections = preferences.getString("collections", defaultCollections)
        return collections!!.split(",")
    }

    fun getNonPerson(context: Context): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getBoolean("nonPerson", false)
    }

    fun getPath(context: Context): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Falls back to the app's external Downloads directory, which is null when that storage is
        // unavailable, so the result can be null.
        return preferences.getString(
            "storage",
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
        )
    }

    fun getSourceLang(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The elvis operator lets the return type be non-null, with "en" as the fallback language
        // code.
        return preferences.getString("sourceLang", "en") ?: "en"
    }

    fun getTheme(context: Context): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The default 1 is the value that ThemeHelper.chooseTheme maps to its light palette.
        return preferences.getInt("theme", 1)
    }

    fun setAccessToken(context: Context, source: String?, values: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("${source}Token", values)
        editor.apply()
    }

    fun setBackup(context: Context, key: String?, values: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(key, values).apply()
    }

    fun setCollections(context: Context, collections: List<String>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("collections", collections.joinToString(","))
        editor.apply()
    }

    fun setIsShow(context: Context, values: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean("isShow", values)
        editor.apply()
    }

    fun setNonPerson(context: Context, values: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean("nonPerson", values).apply()
    }

    fun setSourceLang(context: Context, values: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("sourceLang", values).apply()
    }

}
