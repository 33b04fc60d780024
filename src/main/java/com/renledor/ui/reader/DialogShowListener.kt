/*
 * Shows the given bottom sheet dialog each time the view it is set on is clicked.
 */
package com.renledor.ui.reader

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class DialogShowListener(private val dialog: BottomSheetDialog) : View.OnClickListener{
    override fun onClick(view: View?) {
        dialog.show()
    }
}
