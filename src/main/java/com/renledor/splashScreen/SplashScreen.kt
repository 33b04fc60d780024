/*
 * Shows the splash_screen layout and swaps the fragment in its container for the one matching each
 * bottom navigation item picked.
 */
package com.renledor.splashScreen

import android.os.Bundle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renledor.R
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.menuFragments.DownloadsFragment
import com.renledor.ui.menuFragments.FavoriteFragment
import com.renledor.ui.menuFragments.RecentFragment
import com.renledor.ui.menuFragments.SearchFragment
import com.renledor.ui.menuFragments.SettingsFragment

/**
 * The launcher: hosts the five menu fragments of ui/menuFragments behind the bottom navigation.
 */
class SplashScreen : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen)
        // Each value is a constructor reference, so every selection builds a new fragment; an item
        // id missing here would throw from getValue.
        val fragments = mapOf(
            R.id.navigation_search to ::SearchFragment, R.id.navigation_favorite to ::FavoriteFragment,
            R.id.navigation_recent to ::RecentFragment, R.id.navigation_downloads to ::DownloadsFragment,
            R.id.navigation_settings to ::SettingsFragment
        )
        val navigation = findViewById<BottomNavigationView>(R.id.nav_view)
        navigation.setOnItemSelectedListener { item ->
            supportFragmentManager.beginTransaction().replace(R.id.container, fragments.getValue(item.itemId)()).commit()
            true
        }
        // Setting the item runs the listener and shows the search fragment on first start; after
        // recreation the fragment manager restores the one shown.
        if (savedInstanceState == null) navigation.selectedItemId = R.id.navigation_search
    }
}
