/*
 * Restores the last saved source from the database and builds the bottom-sheet dialog for picking
 * a source. The database read runs on the caller's dispatcher, and all view work switches to the
 * main thread. The dialog is themed from themeHelper. Its list is bound to sourceAdapter with a
 * vertical layout and filled with the Russian or English source list according to the sourceLang
 * preference.
 */
package com.renledor.ui.searchActivity

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.parser.sites.EnSources
import com.renledor.core.parser.sites.RuSources
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreSourceAndSetupDialog(
    activity: SearchActivity
) {
    // Falls back to ReadManga when no source was saved
    activity.source = activity.mangaViewModel
        .repository
        .mangaDao
        .readSaved()
        ?.source
        ?: RuSources.READMANGA

    withContext(Dispatchers.Main) {
        activity.apply {
            searchDialog = BottomSheetDialog(activity, R.style.BottomSheet).apply {
                setContentView(R.layout.dialog_search_more)
                setCancelable(true)
                // The !! requires that the layout contains these views. A missing id throws here.
                findViewById<LinearLayout>(R.id.dialog_search_more)!!
                    .backgroundTintList = themeHelper.colorDialog
                findViewById<TextView>(R.id.sort)!!
                    .setTextColor(themeHelper.colorText)
            }
            // The list is looked up inside the dialog's own content, not the activity, so the
            // dialog must already have its content view set.
            searchDialog?.findViewById<RecyclerView>(R.id.sourceList)?.adapter = sourceAdapter
            searchDialog?.findViewById<RecyclerView>(R.id.sourceList)?.layoutManager =
                LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            // Only "ru" selects RuSources. A missing value or any other value, such as "de", gives
            // the English list.
            sourceAdapter?.setData(
                when (PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("sourceLang", "en") ?: "en") {
                    "ru" -> RuSources.RuSources
                    else -> EnSources.EnSources
                }
            )
            // The listener is attached only after searchDialog and sourceAdapter are set up above.
            findViewById<Button>(R.id.search_more).setOnClickListener(
                SearchMoreClickListener(activity)
            )
        }
    }
}
