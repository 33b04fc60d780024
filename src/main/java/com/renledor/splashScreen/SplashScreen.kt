package com.renledor.splashScreen

import android.os.Bundle
import com.renledor.R
import com.renledor.ui.base.activity.BaseActivity

/**
 * The launcher: hosts the five menu fragments of ui/menuFragments behind the bottom navigation.
 */
class SplashScreen : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen)
    }
}
