/*
 * Stores a recent-manga entry through the view model's DAO, while the caller's coroutine waits.
 */
package com.renledor.core.db.viewModel

import com.renledor.core.db.model.RecentManga

suspend fun addRecent(model: MangaViewModel, recentManga: RecentManga) {
    model.repository.mangaDao.addRecent(recentManga)
}
