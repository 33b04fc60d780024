/*
 * Updates stored reading state when a chapter is opened in ReaderActivity, using that activity's
 * chapter, name, source and view model. It writes a recent entry. For a favorite it then
 * decrements the new-chapter count and the pending update notice. Finally it saves the current
 * manga with the chapter's new flag cleared.
 */
package com.renledor.ui.reader

import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.NotifyUpdate
import com.renledor.core.db.model.RecentManga

// Records the chapter as recently read and clears its "new chapter" and update markers.
fun ReaderActivity.updateReadingState(position: Int){
    val date: Long = System.currentTimeMillis()
    val recentManga =
        RecentManga(
            0,
            position,
            imgUrl,
            urlManga,
            chapter?.chapters?.get(position)?.name?:"???",
            name,
            date,
            source)
    mangaViewModel.addRecent(recentManga)

    // Only titles found among favorites get their counters adjusted.
    val favorite = mangaViewModel.repository.mangaDao.searchFavManga(name, source)
    if(favorite != null){
        // The count drops only if this chapter is still flagged new, and the flag is then cleared,
        // so reopening it does not decrement again; e.g. 3 becomes 2.
        if(favorite.newChapter != 0){
            if(chapter?.chapters?.get(position)?.new == true){
                val favManga = FavoriteManga(
                    favorite.id,
                    favorite.press,
                    favorite.collection,
                    favorite.name,
                    favorite.imgUrl,
                    favorite.urlManga,
                    favorite.newChapter - 1,
                    favorite.source)
                mangaViewModel.updateFavManga(favManga)
                chapter?.chapters?.get(position)?.new = false
            }
        }

        val notify = mangaViewModel.repository.mangaDao.readNotify(favorite.name, favorite.source)
        if(notify != null){
            val number = notify.number
            // A count of 1 or less deletes the notice, e.g. 1 is removed, while 4 becomes 3.
            if(number <= 1){
                mangaViewModel.deleteNotify(favorite.name, favorite.source)
            }else{
                mangaViewModel.updateNotify(
                    NotifyUpdate(
                    notify.id,
                    notify.name,
                    notify.source,
                    number-1
                ))
            }
        }
    }

    // Clears the flag for non-favorites too, so the saved chapter list below carries new = false.
    chapter?.chapters?.get(position)?.new = false
    chapter?.let {
        mangaViewModel.updateCurrent(
            CurrentManga(
                it.id,
                it.desc,
                it.author,
                it.status,
                it.genre,
                it.chapters,
                it.fullName,
                it.source
            ))
    }
}
