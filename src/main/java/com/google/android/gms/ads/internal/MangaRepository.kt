package com.google.android.gms.ads.internal

import androidx.lifecycle.LiveData
import com.renledor.core.db.dao.MangaDao
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.HistorySearch
import com.renledor.core.db.model.Popular
import com.renledor.core.db.model.SavedInst

/**
 * Holds the DAO and the lists that the view model publishes; each LiveData is read once here, so
 * every observer shares it.
 */
class MangaRepository(val mangaDao: MangaDao) {
    val save: LiveData<SavedInst?> = mangaDao.readSave()
    val favManga: LiveData<List<FavoriteManga>> = mangaDao.readFavManga()
    val history: LiveData<List<HistorySearch>> = mangaDao.readHistory()
    val popular: LiveData<List<Popular>> = mangaDao.readPopularManga()
}
