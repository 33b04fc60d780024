/*
 * Shows a themed screen with a back button and an email button. chooseTheme recolors the layout
 * root, toolbar, back button and two text views from themeHelper. onCreate inflates the layout,
 * makes the back button finish the activity, and wires the email button only when some app can
 * handle a mailto send intent.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.renledor.R
import com.renledor.ui.base.activity.BaseActivity

class AdvertActivity : BaseActivity() {

  override fun chooseTheme() {
    super.chooseTheme()
    // When colorBack or colorBars is null, the let call yields null, so the background is cleared
    // rather than left as it was.
    findViewById<LinearLayout>(R.id.advert_activity)
        .background = themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }
    findViewById<Toolbar>(R.id.toolbar_advert)
        .background = themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }
    findViewById<ImageButton>(R.id.back_to_settings).backgroundTintList =
        themeHelper.colorBars
    findViewById<ImageButton>(R.id.back_to_settings).imageTintList =
        themeHelper.colorImageButton
    findViewById<TextView>(R.id.advert).setTextColor(themeHelper.colorText)
    findViewById<TextView>(R.id.AdvertText).setTextColor(themeHelper.colorText)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.setting_advert)
    findViewById<ImageButton>(R.id.back_to_settings)
        .setOnClickListener(
            object : View.OnClickListener {
              override fun onClick(view: View) {
                finish()
              }
            })
    // EXTRA_EMAIL expects a String array, so the single recipient is wrapped in one.
    val TO = arrayOf("contact@mail.example")
    val intent = Intent(Intent.ACTION_SENDTO)
    intent.data = Uri.parse("mailto:")
    intent.putExtra(Intent.EXTRA_EMAIL, TO)
    // If no activity resolves the intent, the email button gets no listener and taps do nothing,
    // rather than startActivity throwing ActivityNotFoundException.
    if (intent.resolveActivity(packageManager) != null) {
      findViewById<Button>(R.id.EmailAdvert)
          .setOnClickListener(
              object : View.OnClickListener {
                override fun onClick(view: View) {
                  startActivity(intent)
                }
              })
    }
  }
}
