/*
 * A runnable that hides the reader activity's UI when run.
 */
package com.renledor.ui.reader

class HideUiRunnable(private val activity: ReaderActivity) : Runnable{
    override fun run() {
        activity.setUiIsVisible(false)
    }
}
