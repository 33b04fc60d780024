/*
 * Stores reader settings through the view model's DAO, while the caller's coroutine waits.
 */
package com.renledor.core.db.viewModel

import com.renledor.core.db.model.ReaderSettings

suspend fun addSettings(model: MangaViewModel, readerSettings: ReaderSettings) {
    model.repository.mangaDao.addSettings(readerSettings)
}
