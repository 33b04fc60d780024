/*
 * On click, has the activity load pages for nextPosition and then recycle, doing nothing once
 * nextPosition exceeds lastPosition.
 */
package com.renledor.ui.reader

import android.view.View

class NextPageListener(
    private val nextPosition: Int,
    private val lastPosition: Int,
    private val activity: ReaderActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (nextPosition <= lastPosition) {
            activity.getPages(nextPosition, null)
            activity.recycle()
        }
    }
}
