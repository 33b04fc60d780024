/*
 * Shows the app's about screen. onCreate inflates setting_about and makes the back button close
 * the activity. chooseTheme first calls the base implementation, then colours the root layout,
 * toolbar, back button and the version and developer texts from themeHelper.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.renledor.R
import com.renledor.ui.base.activity.BaseActivity

class AboutActivity : BaseActivity() {
    override fun chooseTheme() {
        super.chooseTheme()
        val layoutSettingScroll = findViewById<LinearLayout>(R.id.about)
        // When colorBack is null, the let yields null and the background is removed rather than
        // kept. The toolbar line below works the same way.
        layoutSettingScroll.background = themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }

        val toolbar = findViewById<Toolbar>(R.id.toolbar_about)
        toolbar.background = themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }

        val buttonDown = findViewById<ImageButton>(R.id.back_about)
        buttonDown.backgroundTintList = themeHelper.colorBars
        buttonDown.imageTintList = themeHelper.colorImageButton

        val verText = findViewById<TextView>(R.id.about_ver_app)
        verText.setTextColor(themeHelper.colorText!!)
        val devText = findViewById<TextView>(R.id.about_developed)
        devText.setTextColor(themeHelper.colorText!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_about)
        // chooseTheme finds these same views by id, so it needs setContentView to have run first.
        val buttonDown = findViewById<ImageButton>(R.id.back_about)
        buttonDown.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
