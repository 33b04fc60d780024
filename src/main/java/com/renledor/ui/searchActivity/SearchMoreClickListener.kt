/*
 * Opens the activity's search dialog, and does nothing while it is null.
 */
package com.renledor.ui.searchActivity

import android.view.View

class SearchMoreClickListener(private val activity: SearchActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.searchDialog?.show()
    }
}
