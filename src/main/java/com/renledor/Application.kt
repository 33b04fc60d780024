/*
 * Routes the app's contexts through LocaleUtil.onAttach, applies the theme stored by
 * PreferenceHelper on start, and registers two broadcast receivers for app-defined actions.
 */
package com.renledor

import android.content.Context
import android.content.IntentFilter
import android.content.res.Configuration
import com.renledor.core.download.receiver.DownloadReceiver
import com.renledor.core.preference.PreferenceHelper
import com.renledor.core.theme.ThemeHelper
import com.renledor.core.update.receiver.UpdateReceiver
import com.renledor.utils.locale.LocaleUtil

open class Application : android.app.Application() {
    @JvmField
    val prefHelper = PreferenceHelper
    @JvmField
    val localeUtil = LocaleUtil
    @JvmField
    val themeHelper = ThemeHelper


    /**
     * Each call returns a fresh onAttach(this) result, not the framework's stored application
     * context.
     */
    override fun getApplicationContext(): Context = localeUtil.onAttach(this)

    override fun attachBaseContext(base: Context?) {
        // A null base stays null; only a non-null base goes through onAttach before attaching.
        super.attachBaseContext(base?.let { localeUtil.onAttach(it) })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localeUtil.onAttach(this)
    }


    override fun onCreate() {
        super.onCreate()
        // The theme is applied after super.onCreate() and before any receiver is registered.
        themeHelper.chooseTheme(prefHelper.getTheme(this), this)
        val downloadReceiver = DownloadReceiver()
        val updateReceiver = UpdateReceiver()
        val downloadIntentFilter = IntentFilter()
        val updateIntentFilter = IntentFilter()
        downloadIntentFilter.addAction("ACTION_DOWNLOAD")
        updateIntentFilter.addAction("UPDATE_ACTION")
        // Only broadcasts whose action is exactly ACTION_DOWNLOAD or UPDATE_ACTION reach these two
        // receivers.
        registerReceiver(downloadReceiver, downloadIntentFilter)
        registerReceiver(updateReceiver, updateIntentFilter)
    }
}
