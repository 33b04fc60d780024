/*
 * Removes the recent entry matching name and source through the DAO, and source may be null.
 */
package com.renledor.core.db.viewModel

suspend fun deleteCurrentRecent(model: MangaViewModel, name: String, source: String?) {
    model.repository.mangaDao.deleteCurrentRecent(name, source)
}
