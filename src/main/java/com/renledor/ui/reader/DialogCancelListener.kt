/*
 * Cancels the given bottom sheet dialog when the view is clicked, so any cancel listener on it
 * runs.
 */
package com.renledor.ui.reader

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class DialogCancelListener(private val dialog: BottomSheetDialog) : View.OnClickListener{
    override fun onClick(view: View?) {
        dialog.cancel()
    }
}
