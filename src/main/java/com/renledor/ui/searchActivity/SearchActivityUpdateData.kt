package com.renledor.ui.searchActivity

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.renledor.R
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.utils.ext.deleteDup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SearchActivity.updateDataInBackground() {
    try {
        // The page counter advances before the request, so this call fetches the page after the
        // last one loaded.
        page++
        isLoading = true
        // Selected genres take priority; while any genre is chosen, the text in search is ignored.
        val data = if (filterGenres.isNotEmpty()) ParserHelper.searchByGenres(filterGenres, page, source,mangaViewModel,client) else ParserHelper.search(
            page, search, source,mangaViewModel,client,accessToken)

        withContext(Dispatchers.Main) {
            resultAdapter?.run {
                val list = data.deleteDup(mangaArray)
                mangaArray.addAll(list)
                // new items start right after the previously loaded ones
                notifyItemRangeInserted(mangaArray.size - list.size, list.size)
            }

            isLoading = false

            findViewById<ProgressBar>(R.id.pagination_progress).visibility = View.GONE
            findViewById<TextView>(R.id.count_search_manga).text = "${source.name} (${resultAdapter?.itemCount})"
        }

    } catch (e: Exception) {
        e.printStackTrace()
        // Views and isLoading change on the main thread; stepping the page back and clearing
        // isLoading here lets a later scroll try the failed page again.
        withContext(Dispatchers.Main) {
            page--
            isLoading = false
            findViewById<ProgressBar>(R.id.pagination_progress).visibility = View.GONE
        }

    }
}
