/*
 * Base for the app's activities that applies the chosen locale to every context it creates and
 * colors the status and navigation bars from the stored theme setting. Bar colors are set after
 * setContentView(View) and again on every resume, and a change of the default locale triggers a
 * recreate.
 */
package com.renledor.ui.base.activity

import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renledor.R
import com.renledor.core.preference.PreferenceHelper
import com.renledor.core.theme.ThemeHelper
import com.renledor.utils.locale.LocaleActivity
import com.renledor.utils.locale.LocaleUtil
import com.renledor.utils.theme.PopupTheme

open class BaseActivity : AppCompatActivity() {
    val prefHelper = PreferenceHelper
    val localeActivity = LocaleActivity
    val localeUtil = LocaleUtil
    val themeHelper = ThemeHelper
    /**
     * Captured when the activity is constructed; onResume recreates the activity once the default
     * locale no longer matches it.
     */
    var locale = java.util.Locale.getDefault()
    val popupTheme = PopupTheme

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before the activity uses it, so resources resolve in the
        // locale LocaleUtil supplies.
        super.attachBaseContext(localeActivity.localeUtil.onAttach(newBase))
    }

    /**
     * Only this overload reapplies the bar colors; setContentView with a layout id relies on
     * onResume for them.
     */
    override fun setContentView(view: View?) {
        super.setContentView(view)

        chooseTheme()
    }

    override fun onResume() {
        super.onResume()
        chooseTheme()
        if (locale == java.util.Locale.getDefault()) return
        recreate()
    }

    override fun createConfigurationContext(overrideConfiguration: Configuration): Context {
        val context = super.createConfigurationContext(overrideConfiguration)
        return localeUtil.onAttach(context)
    }

    override fun getApplicationContext(): Context {
        return super.getApplicationContext()
    }

    open fun chooseTheme() {
        val defaultTheme = ContextCompat.getColor(this, R.color.white)
        val defaultStatusBar = ContextCompat.getColor(this, R.color.info_bar)
        val darkStatus = ContextCompat.getColor(this, R.color.mid_black)
        val darkNavigation = ContextCompat.getColor(this, R.color.black)
        // Themes 0 and 3 get dark bars, 1 and 2 light ones; any other value leaves the window
        // colors unchanged.
        when (getThemes()) {
            0, 3 -> {
                window.statusBarColor = darkStatus
                window.navigationBarColor = darkNavigation
            }
            1, 2 -> {
                window.statusBarColor = defaultStatusBar
                window.navigationBarColor = defaultTheme
            }
        }
    }

    open fun getThemes(): Int {
        return prefHelper.getTheme(this)
    }

    /**
     * Recomputed on each access, so a theme change is reflected the next time a popup asks for it.
     */
    open val popupContext: Context get() {
        return popupTheme.getContextPopup(this, getThemes())
    }


}
