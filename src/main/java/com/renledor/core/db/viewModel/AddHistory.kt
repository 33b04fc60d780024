/*
 * Stores a search-history entry through the view model's DAO, while the caller's coroutine waits.
 */
package com.renledor.core.db.viewModel

import com.renledor.core.db.model.HistorySearch

suspend fun addHistory(model: MangaViewModel, historySearch: HistorySearch) {
    model.repository.mangaDao.addHistory(historySearch)
}
