/*
 * Wraps a Context in a dark or light app style picked by a theme index.
 */
package com.renledor.utils.theme

import android.content.Context
import android.view.ContextThemeWrapper

import com.renledor.R
import com.renledor.core.theme.ThemeHelper

/**
 * Возвращает контекст с темой приложения для всплывающих меню
 */
object PopupTheme {

    /**
     * Referencing ThemeHelper makes it initialise when PopupTheme is first used.
     */
    init {
        ThemeHelper
    }

    fun getContextPopup(context: Context, theme: Int): Context {
        // Indexes 0 and 3 give the dark style, 1 and 2 the light one; any other value returns the
        // context unwrapped.
        return when (theme) {
            0 -> {
                ContextThemeWrapper(context, R.style.AppTheme_Dark)
            }
            1, 2 -> {
                ContextThemeWrapper(context, R.style.AppTheme_Light)
            }
            3 -> {
                ContextThemeWrapper(context, R.style.AppTheme_Dark)
            }
            else -> context
        }
    }

}
