/*
 * Applies the language stored under the "lang" preference to a Context. onAttach reads it once,
 * makes it the JVM default Locale, then passes that default to updateContextResources, which
 * returns a new configuration Context on API 24+ or the same Context with its Resources updated in
 * place.
 */
package com.renledor.utils.locale

import android.app.Application
import android.content.Context
import android.os.Build

import androidx.preference.PreferenceManager

import java.util.Locale

/**
 * Для устаналивания языка приложения, сохранённого в настройках
 * @see androidx.preference.PreferenceManager
 */
object LocaleUtil {

    /**
     * Once true, onAttach skips the preference read, so a changed "lang" applies only after this
     * flag is reset.
     */
    @JvmField
    var initialized = false
    /**
     * Устанавливает язык приложения из настроек и применяет его к контексту
     */
    fun onAttach(context: Context): Context {
        if (!initialized) {
            val langCode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("lang", "en") ?: "en"
            Locale.setDefault(Locale(langCode))
                initialized = true
        }
        var locale = Locale.getDefault()
        return updateContextResources(context, locale)
    }
    /**
     * установки языка для [android.content.res.Resources] в контексте
     */
    fun updateContextResources(context: Context, locale: Locale) :Context{
        var context : Context = context
        val resources = context.resources
        val configuration = resources.configuration
        val currentLocal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales.get(0)
        } else {
            configuration.locale
        }
        // Any non-Application context is reconfigured even when the locale already matches.
        if (currentLocal != locale || context !is Application) {
            val resources1 = context.resources
            val configuration1 = resources1.configuration
            configuration1.setLocale(locale)
            configuration1.setLayoutDirection(locale)
            if (Build.VERSION.SDK_INT >= 24) {
                // Callers must use the returned context here, since the original one is left
                // unchanged.
                context = context.createConfigurationContext(configuration1)
            } else {
                resources1.updateConfiguration(configuration1, resources1.displayMetrics)
            }
            return context
        }
        return context
    }
}
