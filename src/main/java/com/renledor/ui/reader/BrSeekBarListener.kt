/*
 * Applies the seek bar's position to the activity's window brightness on every change, and saves
 * the reader settings only when the drag ends.
 */
package com.renledor.ui.reader

import android.widget.SeekBar
import com.renledor.core.db.model.ReaderSettings
import com.google.android.material.bottomsheet.BottomSheetDialog

class BrSeekBarListener (private val settings:ReaderSettings, private val activity:ReaderActivity, private val dialog: BottomSheetDialog): SeekBar.OnSeekBarChangeListener{
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Divides by 100, so a progress of 45 gives a brightness of 0.45.
        settings.br = progress.toFloat()/100
        //setting brightness
        val lp = activity.window.attributes
        lp.screenBrightness = settings.br
        activity.window.attributes = lp
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Saving here means one write per drag, not one per progress step.
        activity.mangaViewModel.updateSettings(settings)
    }
}
