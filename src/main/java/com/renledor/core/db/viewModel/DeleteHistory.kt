/*
 * Clears search history through the view model's DAO, while the caller's coroutine waits.
 */
package com.renledor.core.db.viewModel

suspend fun deleteHistory(model: MangaViewModel) {
    model.repository.mangaDao.deleteHistory()
}
