/*
 * Turns custom brightness off when clicked. If it is on, this shows the description, hides the
 * slider, clears and saves the flag, and hands the window back to the device brightness. If it is
 * already off, the click does nothing.
 */
package com.renledor.ui.reader

import android.view.WindowManager
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.renledor.R
import com.renledor.core.db.model.ReaderSettings
import com.google.android.material.bottomsheet.BottomSheetDialog

class CustomBrOffListener (private val settings:ReaderSettings, private val activity:ReaderActivity, private val dialog: BottomSheetDialog): View.OnClickListener{
    override fun onClick(v: View?) {
        //true to false
        if (settings.customBR) {
            // The `!!` throws if the dialog layout lacks either view.
            dialog.findViewById<TextView>(R.id.br_desc)!!.visibility = View.VISIBLE
            dialog.findViewById<SeekBar>(R.id.br_progress)!!.visibility = View.GONE
            settings.customBR = false
            // Only the flag changes, so the stored br is still there when custom brightness is
            // turned back on.
            activity.mangaViewModel.updateSettings(settings)
            val lp = activity.window.attributes
            // -1 (none) gives the brightness back to the device setting.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            activity.window.attributes = lp
        }
    }
}
