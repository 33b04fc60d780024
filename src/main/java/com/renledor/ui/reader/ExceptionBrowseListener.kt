/*
 * On click, opens the browser screen at the URL of the chapter entry at position, then cancels the
 * exception bottom sheet.
 */
package com.renledor.ui.reader

import android.view.View
import com.renledor.ui.browser.BrowserActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

class ExceptionBrowseListener(
    private val activity: ReaderActivity,
    private val position: Int,
    private val exceptionDialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        val mContext = activity.applicationContext
        // A null chapter, list or url gives an empty URL.
        val url = activity.chapter?.chapters?.get(position)?.url ?: ""
        activity.startActivity(BrowserActivity.newIntent(mContext, url, null))
        exceptionDialog.cancel()
    }
}
