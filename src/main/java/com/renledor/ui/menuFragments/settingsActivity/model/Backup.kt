package com.renledor.ui.menuFragments.settingsActivity.model

import com.renledor.core.db.model.FavoriteManga

/**
 * Every field may be null, including the favourites list.
 */
data class Backup // Costructor:
    (
    //DECLARACION VARIABLES:
    //Fecha del backup
    val date: String?, //Hora Backup
    val time: String?, //Lista de favoritos
    val fav: List<FavoriteManga>?
)
