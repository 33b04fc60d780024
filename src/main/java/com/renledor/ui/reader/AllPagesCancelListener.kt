/*
 * Click handler that cancels the given pages dialog, closing it.
 */
package com.renledor.ui.reader

import android.app.Dialog
import android.view.View

class AllPagesCancelListener(private val allPages: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        allPages.cancel()
    }
}
