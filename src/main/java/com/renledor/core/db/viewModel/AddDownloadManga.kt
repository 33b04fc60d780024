/*
 * Stores a download record through the view model's DAO, and MangaViewModel launches it on IO.
 */
package com.renledor.core.db.viewModel

import com.renledor.core.db.model.DownloadManga

suspend fun addDownloadManga(model: MangaViewModel, downloadManga: DownloadManga) {
    model.repository.mangaDao.addDownloadManga(downloadManga)
}
