/*
 * Settings screen with a back button and two buttons that open the privacy and terms addresses,
 * read from string resources, in whatever app handles ACTION_VIEW. chooseTheme recolors the
 * toolbar, texts and buttons from themeHelper's color lists.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle

import com.renledor.R
import com.renledor.ui.base.activity.BaseActivity

import kotlinx.android.synthetic.main.setting_policy.*

class PolicyActivity : BaseActivity() {

    override fun chooseTheme() {
        super.chooseTheme()

        // A null colorBack or colorBars yields a null background rather than a drawable.
        policy_activity.background = themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }
        toolbar_policy.background = themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }
        imgBtn_back_policies.backgroundTintList = themeHelper.colorBars
        imgBtn_back_policies.imageTintList = themeHelper.colorImageButton
        text_view_policies.setTextColor(themeHelper.colorText)
        text_view_terms.setTextColor(themeHelper.colorText)
        policy.backgroundTintList = themeHelper.colorBack
        terms.backgroundTintList = themeHelper.colorBack
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_policy)

        imgBtn_back_policies.setOnClickListener {
            finish()
        }

        policy.setOnClickListener {
            // startActivity throws ActivityNotFoundException when no installed app can view the
            // URI. The catch only prints the trace, so the tap does nothing instead of crashing.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)))
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        terms.setOnClickListener {
            try {
                // Handled the same way as the policy button, but with the terms address.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)))
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
