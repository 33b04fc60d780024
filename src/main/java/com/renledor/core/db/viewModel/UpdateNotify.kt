package com.renledor.core.db.viewModel

import com.renledor.core.db.model.NotifyUpdate

/**
 * Awaitable form of the view model methods; it completes once the DAO update returns.
 */
suspend fun updateNotify(model: MangaViewModel, notifyUpdate: NotifyUpdate) {
    model.repository.mangaDao.updateNotify(notifyUpdate)
}
