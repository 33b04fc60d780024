/*
 * Handles the popup menu for each search result. One entry saves the manga as a favourite. Another
 * fetches its current state off the main thread and opens the reader. Any other id, or a null
 * item, returns false so the click counts as unhandled.
 */
package com.renledor.ui.searchActivity

import android.content.Intent
import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.renledor.R
import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.ui.reader.ReaderActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PopupMenuItemClickListener(private val activity: SearchActivity,private val listItem: AllManga) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return  when (item?.itemId) {
            R.id.add -> {
                // press is true and newChapter starts at 0. The other fields are copied from the
                // result row.
                val favorite = FavoriteManga(press = true, name = listItem.name, imgUrl = listItem.imgUrl, urlManga = listItem.urlManga, newChapter = 0, source = listItem.source)
                activity.mangaViewModel.addFavManga(favorite)
                Toast.makeText(activity, activity.getString(R.string.toast_add), Toast.LENGTH_SHORT).show()
                true
            }
            R.id.read ->{
                // Database and network work runs on IO. The click returns true at once, before the
                // reader opens.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    // readCurrent sits outside the try, so an exception thrown here skips the
                    // handler below.
                    val stored = activity.mangaViewModel.readCurrent(listItem.name, listItem.source)
                    try {
                        val current = ParserHelper.getCurrentManga(listItem.urlManga, stored, listItem.source, activity.mangaViewModel, activity.client, activity.accessToken)
                        // The activity must be started on Main. A null result opens nothing.
                        withContext(Dispatchers.Main) {
                            current?.let {
                                val intent = Intent(activity, ReaderActivity::class.java)
                                // This is the last chapter index, so 12 chapters give 11 and no
                                // chapters give -1.
                                intent.putExtra("position", it.chapters.size - 1)
                                intent.putExtra("source", listItem.source)
                                intent.putExtra("name", listItem.name)
                                intent.putExtra("imgUrl", listItem.imgUrl)
                                intent.putExtra("urlManga", listItem.urlManga)
                                activity.startActivity(intent)
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                true
            }
            else -> false
        }
    }
}
