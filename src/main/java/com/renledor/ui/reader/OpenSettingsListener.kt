/*
 * Opens the reader settings screen on click, passing the activity's name and source as extras
 * under the keys "name" and "source".
 */
package com.renledor.ui.reader

import android.content.Intent
import android.view.View

class OpenSettingsListener(private val activity: ReaderActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        val mIntent = Intent(activity, ReaderSettingsActivity::class.java)
        mIntent.putExtra("name", activity.name)
        mIntent.putExtra("source", activity.source)
        activity.startActivity(mIntent)
    }
}
