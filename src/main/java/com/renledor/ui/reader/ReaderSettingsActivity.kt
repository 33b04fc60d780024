/*
 * Lets the reader toggle three per-title options (volume swap, inverted volume swap, tap swap) and
 * saves each change as soon as it is made. The title is keyed by the name and source extras.
 * onCreate observes the matching ReaderSettings row and binds the switches on each emission, while
 * chooseTheme recolours the same views from themeHelper.
 */
package com.renledor.ui.reader

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.renledor.R
import com.renledor.core.db.model.ReaderSettings
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.ui.base.activity.BaseActivity

class ReaderSettingsActivity : BaseActivity() {

    private val mangaViewModel: MangaViewModel by viewModels()
    /**
     * Holds the most recently emitted settings row, or null when no row matches.
     */
    var readerSettings : ReaderSettings? = null

    /**
     * name and source together select the settings row; they stay empty until onCreate reads the
     * extras.
     */
    var name = ""
    var source = ""

    override fun chooseTheme() {
        super.chooseTheme()

        // When colorBack is null, the let yields null, so the background is cleared rather than
        // kept.
        findViewById<LinearLayout>(R.id.reader_settings).background =
            themeHelper.colorBack?.defaultColor?.let { ColorDrawable(it) }
        findViewById<Toolbar>(R.id.toolbar_reader).background =
            themeHelper.colorBars?.defaultColor?.let { ColorDrawable(it) }
        // The back button takes the bar colour as its tint so it blends with the toolbar behind
        // it.
        findViewById<ImageButton>(R.id.btnBackSettings).backgroundTintList =
            themeHelper.colorBars
        findViewById<ImageButton>(R.id.btnBackSettings).imageTintList =
            themeHelper.colorImageButton

        findViewById<TextView>(R.id.settingsTitle).setTextColor(themeHelper.colorText)
        findViewById<SwitchCompat>(R.id.swap_volume).setTextColor(themeHelper.colorText)
        findViewById<SwitchCompat>(R.id.swap_volume_invert).setTextColor(themeHelper.colorText)
        findViewById<SwitchCompat>(R.id.swap_tap).setTextColor(themeHelper.colorText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reader_settings)

        findViewById<ImageButton>(R.id.btnBackSettings)
            .setOnClickListener {
                finish()
            }

        val intentValue = intent

        // Without extras no observer is registered, so the switches keep their layout defaults and
        // nothing is saved.
        if (intentValue.extras != null) {

            // A missing extra comes back null, and toString turns it into the text "null", which
            // is then used as the key.
            name = intentValue.getStringExtra("name").toString()
            source = intentValue.getStringExtra("source").toString()


            // Each emission sets the checked states again and replaces the click listeners, so the
            // listeners always act on the latest row object.
            mangaViewModel.repository.mangaDao.readSettings(name, source).observe(
                this
            ) { rs ->
                readerSettings = rs

                if(rs != null){

                    findViewById<SwitchCompat>(R.id.swap_volume).isChecked = rs.volumeSwap

                    findViewById<SwitchCompat>(R.id.swap_volume).setOnClickListener {
                        // Toggles the field on the observed object itself and then persists the
                        // whole row, e.g. volumeSwap false becomes true.
                        rs.volumeSwap = !rs.volumeSwap

                        mangaViewModel.updateSettings(rs)
                    }

                    findViewById<SwitchCompat>(R.id.swap_volume_invert).isChecked = rs.volumeSwapInvert
                    findViewById<SwitchCompat>(R.id.swap_volume_invert).setOnClickListener {
                        rs.volumeSwapInvert = !rs.volumeSwapInvert

                        mangaViewModel.updateSettings(rs)
                    }

                    findViewById<SwitchCompat>(R.id.swap_tap).isChecked = rs.tapSwap
                    findViewById<SwitchCompat>(R.id.swap_tap).setOnClickListener{
                        rs.tapSwap = !rs.tapSwap

                        mangaViewModel.updateSettings(rs)
                    }
                }

            }

        }
    }
}
