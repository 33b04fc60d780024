/*
 * Offers login for three sources, each shown as a card with an icon and a status card. chooseTheme
 * paints the root, toolbar, back button, texts and all six cards from themeHelper. onCreate loads
 * the three icons with Glide and then attaches a click listener to each source card. The first
 * card opens AuthActivity with the source named in an extra, while the other two open
 * BrowserActivity on that site's login page. The back button finishes the activity and returns to
 * the previous screen.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.renledor.R
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.browser.BrowserActivity
import com.renledor.ui.menuFragments.settingsActivity.authFragment.AuthActivity

class AuthorizationActivity : BaseActivity() {

  override fun chooseTheme() {
    super.chooseTheme()
    // A null colorBack or colorBars makes the let call return null, which removes the background
    // drawable instead of keeping the old one.
    findViewById<LinearLayout>(R.id.auth)
        .background = themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }
    findViewById<Toolbar>(R.id.toolbar_auth)
        .background = themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }
    findViewById<ImageButton>(R.id.authorization_back).backgroundTintList =
        themeHelper.colorBars
    findViewById<ImageButton>(R.id.authorization_back).imageTintList =
        themeHelper.colorImageButton
    findViewById<TextView>(R.id.authorization_textview).setTextColor(themeHelper.colorText)
    findViewById<TextView>(R.id.authorization_remanga_textview)
        .setTextColor(themeHelper.colorText)
    findViewById<TextView>(R.id.authorization_mangalib_textview)
        .setTextColor(themeHelper.colorText)
    findViewById<TextView>(R.id.authorization_hentailib_textview)
        .setTextColor(themeHelper.colorText)
    // The clickable source cards and the status cards share colorBars, so they are not told apart
    // by color.
    findViewById<CardView>(R.id.auth_click_view_remanga)
        .setCardBackgroundColor(themeHelper.colorBars)
    findViewById<CardView>(R.id.auth_click_view_mangalib)
        .setCardBackgroundColor(themeHelper.colorBars)
    findViewById<CardView>(R.id.auth_click_view_hentailib)
        .setCardBackgroundColor(themeHelper.colorBars)
    findViewById<CardView>(R.id.auth_mangalib_status)
        .setCardBackgroundColor(themeHelper.colorBars)
    findViewById<CardView>(R.id.auth_hentailib_status)
        .setCardBackgroundColor(themeHelper.colorBars)
    findViewById<CardView>(R.id.auth_remanga_status)
        .setCardBackgroundColor(themeHelper.colorBars)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.setting_authorization)
    // All three loads share one try block, so an exception thrown by the first load skips the
    // remaining two. The catch only prints the stack trace, so the click listeners below are still
    // attached.
    try {
      Glide.with(this)
          .load(RuSources.REMANGA.icon)
          .into(findViewById<ImageView>(R.id.auth_logo_remanga))
      Glide.with(this)
          .load(RuSources.MANGALIB.icon)
          .into(findViewById<ImageView>(R.id.auth_logo_mangalib))
      Glide.with(this)
          .load(RuSources.HENTAILIB.icon)
          .into(findViewById<ImageView>(R.id.auth_logo_hentailib))
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
    findViewById<CardView>(R.id.auth_click_view_remanga)
        .setOnClickListener(
            object : View.OnClickListener {
              override fun onClick(view: View) {
                val intent = Intent(this@AuthorizationActivity, AuthActivity::class.java)
                // The source goes under the key "source" as the enum constant's name string, not
                // as the enum value itself.
                intent.putExtra("source", RuSources.REMANGA.name)
                startActivity(intent)
              }
            })
    findViewById<CardView>(R.id.auth_click_view_mangalib)
        .setOnClickListener(
            object : View.OnClickListener {
              override fun onClick(view: View) {
                // Unlike the first card, this source logs in through the in-app browser, opened on
                // a fixed login URL with null as the third argument.
                val intent =
                    BrowserActivity.newIntent(this@AuthorizationActivity, "https://mangalib.me/login", null)
                startActivity(intent)
              }
            })
    findViewById<CardView>(R.id.auth_click_view_hentailib)
        .setOnClickListener(
            object : View.OnClickListener {
              override fun onClick(view: View) {
                val intent =
                    BrowserActivity.newIntent(this@AuthorizationActivity, "https://hentailib.me/login", null)
                startActivity(intent)
              }
            })
    // Does the same as the object-style listeners above, written as a lambda.
    findViewById<ImageButton>(R.id.authorization_back).setOnClickListener { v -> finish() }
  }
}
