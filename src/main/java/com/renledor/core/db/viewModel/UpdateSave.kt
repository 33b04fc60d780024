package com.renledor.core.db.viewModel

import com.renledor.core.db.model.SavedInst

/**
 * The caller's coroutine decides the thread, and nothing here moves the call off it.
 */
suspend fun updateSave(model: MangaViewModel, savedInst: SavedInst) {
    model.repository.mangaDao.updateSave(savedInst)
}
