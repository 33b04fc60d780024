/*
 * Turns custom brightness on when clicked. If it is off, this shows the slider, sets and saves the
 * flag, then places the slider. A stored br of exactly 1.0 places it from the system brightness
 * and leaves the window alone. Any other value places it from br and applies br to the window.
 */
package com.renledor.ui.reader

import android.provider.Settings
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.renledor.R
import com.renledor.core.db.model.ReaderSettings
import com.google.android.material.bottomsheet.BottomSheetDialog

class CustomBrOnListener (private val settings:ReaderSettings, private val activity:ReaderActivity, private val dialog: BottomSheetDialog): View.OnClickListener{
    override fun onClick(v: View?) {
        //false to true
        if (!settings.customBR) {
            dialog.findViewById<TextView>(R.id.br_desc)!!.visibility = View.GONE
            dialog.findViewById<SeekBar>(R.id.br_progress)!!.visibility = View.VISIBLE
            settings.customBR = true
            activity.mangaViewModel.updateSettings(settings)
            // A stored br of 1.0 leaves the window as is and starts the slider from the system
            // brightness (0-255), scaled to the slider's 0-100.
            if (settings.br == 1.0F){
                // Integer math: a system value of 128 gives 128 * 100 / 255 = 50. If the setting
                // cannot be read, the default of 0 is used.
                dialog.findViewById<SeekBar>(R.id.br_progress)!!.progress =
                    Settings.System.getInt(
                        activity.contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS, 0
                    ) * 100 / 255
            }else{
                // A stored br of 0.5 puts the slider at 50 and sets the window brightness to 0.5.
                dialog.findViewById<SeekBar>(R.id.br_progress)!!.progress =
                    (settings.br * 100).toInt()
                val lp = activity.window.attributes
                lp.screenBrightness = settings.br
                activity.window.attributes = lp
            }
        }
    }
}
