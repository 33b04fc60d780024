/*
 * Settings screen that lets the user switch the app language between Russian and English.
 * chooseTheme recolors the layout from themeHelper. Each language button saves its code under the
 * "lang" preference key, sets it on the activity and as the JVM default locale, passes it to
 * localeActivity's localeUtil and then recreates the screen.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle

import androidx.preference.PreferenceManager

import com.renledor.R
import com.renledor.ui.base.activity.BaseActivity

import java.util.Locale

import kotlinx.android.synthetic.main.setting_lang.*

class LanguageActivity : BaseActivity() {

    // Backgrounds get a ColorDrawable of the list's default color, or null when themeHelper has no
    // color set, which clears the background.
    override fun chooseTheme() {
        super.chooseTheme()

        lang.background = themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }
        toolbar_lang.background = themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }
        textView_title_language.setTextColor(themeHelper.colorText)
        imgButton_back_language.backgroundTintList = themeHelper.colorBars
        imgButton_back_language.imageTintList = themeHelper.colorImageButton
        button_lang_ru.backgroundTintList = themeHelper.colorBack
        button_lang_ru.setTextColor(themeHelper.colorText)
        button_lang_en.backgroundTintList = themeHelper.colorBack
        button_lang_en.setTextColor(themeHelper.colorText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_lang)

        imgButton_back_language.setOnClickListener {
            finish()
        }

        button_lang_ru.setOnClickListener {
            val locale = Locale("ru")
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            // apply() writes to disk in the background, so the saved value does not block the
            // click.
            editor.putString("lang", "ru").apply()
            this.locale = locale
            // The !! throws a NullPointerException if localeUtil is null, and the preference is
            // already saved at that point.
            val localeUtil = localeActivity.localeUtil!!
            Locale.setDefault(locale)
            localeUtil.updateContextResources(this, locale)
            // recreate() rebuilds the activity so the layout reloads its strings under the new
            // locale.
            recreate()
        }

        button_lang_en.setOnClickListener {
            // Same steps as the Russian button, using the "en" code.
            val locale = Locale("en")
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putString("lang", "en").apply()
            this.locale = locale
            val localeUtil = localeActivity.localeUtil!!
            Locale.setDefault(locale)
            localeUtil.updateContextResources(this, locale)
            recreate()
        }
    }
}
