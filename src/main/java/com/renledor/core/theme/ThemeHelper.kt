/*
 * Keeps the app's current UI colours in shared mutable fields and refills them from a theme
 * number. Theme 1 loads the light palette from colour resources, 0 loads the dark palette, and any
 * other value reads custom colours from the default SharedPreferences through color. Until
 * chooseTheme runs, the fields keep their initial light values, so it needs to be called with a
 * Context before views read them.
 */
package com.renledor.core.theme

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.renledor.R

object ThemeHelper {
    /**
     * The initial values are plain Color constants matching theme 1's palette, and they can be
     * used before any Context is available.
     */
    var colorText: ColorStateList? = ColorStateList.valueOf(Color.BLACK)
    var colorBack: ColorStateList? = ColorStateList.valueOf(Color.WHITE)
    var colorBars: ColorStateList? = ColorStateList.valueOf(Color.WHITE)
    var colorImageButton: ColorStateList? = ColorStateList.valueOf(Color.BLACK)
    var colorDialog: ColorStateList? = ColorStateList.valueOf(Color.WHITE)
    var colorHistory: ColorStateList? = ColorStateList.valueOf(Color.parseColor("#E8E8E8"))

    fun chooseTheme(theme: Int, context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        when (theme) {
            1 -> {
                colorText = ContextCompat.getColorStateList(context, R.color.black)
                colorBack = ContextCompat.getColorStateList(context, R.color.white)
                colorBars = ContextCompat.getColorStateList(context, R.color.white)
                colorImageButton = ContextCompat.getColorStateList(context, R.color.black)
                colorDialog = ContextCompat.getColorStateList(context, R.color.white)
                colorHistory = ContextCompat.getColorStateList(context, R.color.light_grey)
            }
            0 -> {
                colorText = ContextCompat.getColorStateList(context, R.color.white)
                colorBack = ContextCompat.getColorStateList(context, R.color.black)
                colorBars = ContextCompat.getColorStateList(context, R.color.light_black)
                colorImageButton = ContextCompat.getColorStateList(context, R.color.white)
                colorDialog = ContextCompat.getColorStateList(context, R.color.mid_black)
                colorHistory = ContextCompat.getColorStateList(context, R.color.light_black)
            }
            else -> {
                // Each custom colour is read from the key of the same name, except colorDialog
                // below, which reuses "colorBars".
                colorText = ColorStateList.valueOf(color(preferences, "colorText"))
                colorBack = ColorStateList.valueOf(color(preferences, "colorBack"))
                colorBars = ColorStateList.valueOf(color(preferences, "colorBars"))
                colorImageButton = ColorStateList.valueOf(color(preferences, "colorImageButton"))
                colorDialog = ColorStateList.valueOf(color(preferences, "colorBars"))
                // When the bars colour is pure white, history gets the fixed grey #E8E8E8;
                // otherwise it takes the bars colour.
                if (color(preferences, "colorBars") == Color.WHITE) {
                    colorHistory = ColorStateList.valueOf(Color.parseColor("#E8E8E8"))
                } else {
                    colorHistory = ColorStateList.valueOf(color(preferences, "colorBars"))
                }
            }
        }
    }
    /**
     * Reads an int colour, with -2 as the default for a missing key. Only a stored 0 is replaced:
     * black for text and image buttons, white for back and bars, and -2 for any other key. A
     * missing key returns -2 unchanged, so an absent "colorText" gives -2, while a stored 0 gives
     * Color.BLACK.
     */
    fun color(preferences: SharedPreferences, key: String): Int {
        val color = preferences.getInt(key, -2)
        return if (color == 0) {
            when (key) {
                "colorText" -> {
                    Color.BLACK
                }
                "colorBack" -> {
                    Color.WHITE
                }
                "colorBars" -> {
                    Color.WHITE
                }
                "colorImageButton" -> {
                    Color.BLACK
                }
                else -> {
                    -2
                }
            }
        } else {
            color
        }
    }
}
