/*
 * On click, has the activity load pages for prevPosition and then recycle, ignoring negative
 * positions.
 */
package com.renledor.ui.reader

import android.view.View

class PreviousPageListener(
    private val prevPosition: Int,
    private val activity: ReaderActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (prevPosition >= 0) {
            activity.getPages(prevPosition, null)
            activity.recycle()
        }
    }
}
