/*
 * Lets the user pick the preset light or dark theme, or build a custom theme by tapping preview
 * cards that open a color picker and live-recolor the preview. The picked colors wait in the
 * activity's fields until the bottom-sheet apply button writes them to default shared preferences
 * together with a "theme" value. Picking a preset writes "theme" right away and recreates the
 * activity. Premium status decides whether the sheet shows the save controls or a non-premium
 * notice. With no signed-in user getPremium runs with false; otherwise a CheckPremiumObserver
 * built with this activity observes the "premium.subscribe" purchase state.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.lifecycle.asLiveData
import androidx.preference.PreferenceManager

import com.renledor.R
import com.renledor.core.billing.BillingDataSource
import com.renledor.core.billing.CheckPremiumObserver
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.utils.interfaces.PremiumInterface
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import me.jfenn.colorpickerdialog.dialogs.ColorPickerDialog
import me.jfenn.colorpickerdialog.interfaces.OnColorPickedListener

class ThemeActivity : BaseActivity(), PremiumInterface {

    /**
     * Theme currently in effect here: 1 is light and 0 is dark, as the radio checks in onCreate
     * and setChosenTheme show; it can hold any other value that getThemes returns.
     */
    var localTheme = 0
    /**
     * Custom colors being edited; getPremium seeds them from themeHelper, colorPicker overwrites
     * them, and they are persisted only when the bottom-sheet apply button is pressed.
     */
    var colorBack: Int = 0
    var colorBars: Int = 0
    var colorImageButton: Int = 0
    var colorText: Int = 0
    /**
     * Signed-in user captured in onCreate; onResume reuses this value and does not query
     * FirebaseAuth again.
     */
    var user: FirebaseUser? = null
    /**
     * Builds a new picker dialog on every call. The type string picks which preview views and
     * which color field the chosen color goes to; a type matching none of the four branches
     * changes nothing.
     */
    private fun colorPicker(type: String): ColorPickerDialog {
        val dialog = ColorPickerDialog()
            .withCornerRadius(10f)
            .withTheme(R.style.ColorPickerDialog_Dark)
            .withPresets(
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.parseColor("#282828"),
                Color.parseColor("#E8E8E8"),
                Color.parseColor("#30d5c8")
            )
        dialog.withListener(object: OnColorPickedListener<ColorPickerDialog> {
            override fun onColorPicked(dialog: ColorPickerDialog?, @ColorInt color: Int) {
                when (type) {
                    "background" -> {
                        // Background and bars each have a top and a bottom preview card, so both
                        // are painted to keep the preview consistent.
                        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_background_bottom).setCardBackgroundColor(color)
                        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_background_top).setCardBackgroundColor(color)
                        colorBack = color
                    }
                    "bars" -> {
                        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_bars_top).setCardBackgroundColor(color)
                        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_bars_bottom).setCardBackgroundColor(color)
                        colorBars = color
                    }
                    "text" -> {
                        findViewById<TextView>(R.id.transparent_text).setTextColor(color)
                        colorText = color
                    }
                    "button" -> {
                        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_button).setCardBackgroundColor(color)
                        colorImageButton = color
                    }
                }
            }
        })
        return dialog
    }
    /**
     * Applies a preset theme, syncs both radio buttons, saves it under "theme" and recreates the
     * activity so onCreate and chooseTheme rebuild the views with the new colors.
     */
    private fun setChosenTheme(value: Int) {
        // Set before recreate so that a repeat tap on the same card or radio is ignored by the
        // localTheme checks in onCreate.
        localTheme = value;
        themeHelper.chooseTheme(value, this)
        if (value == 1) {
            findViewById<RadioButton>(R.id.choose_light).isChecked = true
            findViewById<RadioButton>(R.id.choose_dark).isChecked = false
        }
        else {
            findViewById<RadioButton>(R.id.choose_light).isChecked = false
            findViewById<RadioButton>(R.id.choose_dark).isChecked = true
        }
        val editor = PreferenceManager.getDefaultSharedPreferences(this@ThemeActivity).edit()
        editor.putInt("theme", value)
        editor.apply()
        recreate()
    }

    /**
     * Runs the base theme setup, then paints this screen's root, toolbar, back button and heading
     * from themeHelper. When a color list is null, the let yields null and that view's background
     * is cleared.
     */
    override fun chooseTheme() {
        super.chooseTheme()
        findViewById<RelativeLayout>(R.id.theme_activity).background = themeHelper.colorBack?.defaultColor?.let { ColorDrawable(it) }
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_theme).background = themeHelper.colorBars?.defaultColor?.let { ColorDrawable(it) }
        findViewById<ImageButton>(R.id.setting_theme_back).backgroundTintList = themeHelper.colorBars
        findViewById<ImageButton>(R.id.setting_theme_back).imageTintList = themeHelper.colorImageButton
        findViewById<TextView>(R.id.setting_theme_choose).setTextColor(themeHelper.colorText)
    }
    /**
     * Sets up the custom-theme editor and its bottom sheet. Its listeners and its new sheet
     * replace earlier ones each time it runs, and it runs on each pass through onCreate and
     * onResume, including when no user is signed in.
     */
    override fun getPremium(premium: Boolean) {
        //Init basic colors from the current theme
        colorText = themeHelper.colorText?.defaultColor ?: 0
        colorBack = themeHelper.colorBack?.defaultColor ?: 0
        colorBars = themeHelper.colorBars?.defaultColor ?: 0
        colorImageButton = themeHelper.colorImageButton?.defaultColor ?: 0

        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_background_top).setCardBackgroundColor(themeHelper.colorBack)
        findViewById<TextView>(R.id.transparent_text).setTextColor(themeHelper.colorText)
        findViewById<TextView>(R.id.transparent_text).setOnClickListener {
            colorPicker("text").show(supportFragmentManager, "colorPicker")
        }
        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_button).setCardBackgroundColor(themeHelper.colorImageButton)
        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_button).setOnClickListener {
            colorPicker("button").show(supportFragmentManager, "colorPicker")
        }
        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_background_bottom).setCardBackgroundColor(themeHelper.colorBack)
        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_background_bottom).setOnClickListener {
            colorPicker("background").show(supportFragmentManager, "colorPicker")
        }
        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_bars_top).setCardBackgroundColor(themeHelper.colorBars)
        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_bars_top).setOnClickListener {
            colorPicker("bars").show(supportFragmentManager, "colorPicker")
        }
        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_bars_bottom).setCardBackgroundColor(themeHelper.colorBars)
        findViewById<androidx.cardview.widget.CardView>(R.id.transparent_bars_bottom).setOnClickListener {
            colorPicker("bars").show(supportFragmentManager, "colorPicker")
        }

        // The save dialog is built here and only shown when the create button is tapped; the !!
        // calls require every listed id to exist in dialog_theme.
        val bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheet)
        bottomSheetDialog.setCancelable(true)
        bottomSheetDialog.setContentView(R.layout.dialog_theme)
        bottomSheetDialog.findViewById<android.widget.LinearLayout>(R.id.dialog_theme)!!.backgroundTintList = themeHelper.colorDialog
        bottomSheetDialog.findViewById<TextView>(R.id.dialog_text)!!.setTextColor(themeHelper.colorText)
        bottomSheetDialog.findViewById<RadioButton>(R.id.setting_dark_radio_button_dialog)!!.setTextColor(themeHelper.colorText)
        bottomSheetDialog.findViewById<RadioButton>(R.id.setting_light_radio_button_dialog)!!.setTextColor(themeHelper.colorText)
        val radioGroup = bottomSheetDialog.findViewById<android.widget.RadioGroup>(R.id.choose_theme)
        // Non-premium users see the non_premium text instead of the radio group and apply button,
        // so they cannot reach the save listener.
        radioGroup!!.visibility = if (premium) View.VISIBLE else View.GONE
        bottomSheetDialog.findViewById<android.widget.TextView>(R.id.non_premium)!!.visibility = if (!premium) View.VISIBLE else View.GONE
        bottomSheetDialog.findViewById<android.widget.Button>(R.id.d_theme_apply)!!.visibility = if (premium) View.VISIBLE else View.GONE
        bottomSheetDialog.findViewById<android.widget.Button>(R.id.dialog_custom_cancel)!!.setOnClickListener {
            bottomSheetDialog.cancel()
        }
        // Base mode for the custom theme, captured by the radio listeners below; it stays 0
        // (light) unless the dark radio is tapped.
        var theme = 0
        bottomSheetDialog.findViewById<android.widget.RadioButton>(R.id.setting_dark_radio_button_dialog)!!.setOnClickListener {
            theme = 1
        }
        bottomSheetDialog.findViewById<android.widget.RadioButton>(R.id.setting_light_radio_button_dialog)!!.setOnClickListener {
            theme = 0
        }
        bottomSheetDialog.findViewById<android.widget.Button>(R.id.d_theme_apply)!!.setOnClickListener {
            val editor = PreferenceManager.getDefaultSharedPreferences(this@ThemeActivity).edit()
            editor.putInt("colorText", colorText)
            editor.putInt("colorBack", colorBack)
            editor.putInt("colorBars", colorBars)
            editor.putInt("colorImageButton", colorImageButton)
            // Custom themes are stored offset by 2: light base gives 0 + 2 = 2 and dark base gives
            // 1 + 2 = 3, which keeps them apart from the preset values 0 and 1.
            editor.putInt("theme", theme + 2)
            editor.apply()
            // Always passes 2 to themeHelper regardless of the chosen base; recreate then rebuilds
            // the screen from the saved preferences.
            themeHelper.chooseTheme(2, this)
            recreate()
        }
        findViewById<Button>(R.id.setting_theme_create).setOnClickListener {
            bottomSheetDialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_theme)

        // For a custom theme value such as 2 or 3, neither case below matches, so neither radio is
        // checked. localTheme then differs from both 0 and 1, so tapping either preset applies it.
        localTheme = getThemes()
        when(getThemes()) {
            1 -> {
                findViewById<RadioButton>(R.id.choose_light).isChecked = true
            }
            0 -> {
                findViewById<RadioButton>(R.id.choose_dark).isChecked = true
            }
        }

        // The cards and the radio buttons share the same guard, so tapping the theme already in
        // effect does not write preferences or recreate.
        findViewById<androidx.cardview.widget.CardView>(R.id.light_card).setOnClickListener {
            if (localTheme != 1)
                setChosenTheme(1)
        }

        findViewById<androidx.cardview.widget.CardView>(R.id.dark_card).setOnClickListener {
            if (localTheme != 0)
                setChosenTheme(0)
        }
        findViewById<RadioButton>(R.id.choose_light).setOnClickListener {
            if (localTheme != 1)
                setChosenTheme(1)
        }
        findViewById<RadioButton>(R.id.choose_dark).setOnClickListener {
            if (localTheme != 0)
                setChosenTheme(0)
        }

        user = FirebaseAuth.getInstance().currentUser
        // Local copy so the null check allows smart casting for CheckPremiumObserver.
        val user = this.user
        if (user != null) {
            val db = FirebaseFirestore.getInstance()
            // Queries the "premium.subscribe" product; the observer is tied to this activity's
            // lifecycle through observe(this, ...).
            val billingDataSource = BillingDataSource.getInstance(application, CoroutineScope(Dispatchers.IO),
                null, arrayOf("premium.subscribe"), null)

            billingDataSource.isPurchased("premium.subscribe").asLiveData()
                .observe(this, CheckPremiumObserver(this, db, user))
        } else {
            getPremium(false)
        }

        findViewById<ImageButton>(R.id.setting_theme_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Checks premium status again on each resume so the sheet's controls match the current
     * purchase state; a new observer is registered on every call.
     */
    override fun onResume() {
        super.onResume()
        val user = this.user
        if (user != null) {
            val db = FirebaseFirestore.getInstance()
            val billingDataSource = BillingDataSource.getInstance(application, CoroutineScope(Dispatchers.IO),
                null, arrayOf("premium.subscribe"), null)

            billingDataSource.isPurchased("premium.subscribe").asLiveData()
                .observe(this, CheckPremiumObserver(this, db, user))
        } else {
            getPremium(false)
        }
    }

}
