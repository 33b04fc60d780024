/*
 * Shows genres as checkboxes and tracks the user's picks in two ways: genreState holds a checked
 * flag for each index of genreArray, and genreSearch holds the checked Genres themselves. A tap on
 * a row updates both, redraws that row so its tint follows the new state, and reports the index to
 * the SearchInterface with the tag "filter".
 */
package com.renledor.ui.searchActivity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.searchActivity.model.Genres
import com.renledor.utils.interfaces.SearchInterface

class GenreAdapter(val listener: SearchInterface) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val themeHelper = ThemeHelper
    var genreArray: List<Genres> = listOf()
    var genreSearch: MutableList<Genres> = arrayListOf()
    /**
     * Read and written at the same indices as genreArray, so it needs at least as many entries as
     * genreArray; binding any position without a matching flag throws IndexOutOfBoundsException.
     */
    var genreState: ArrayList<Boolean> = arrayListOf()

    override fun getItemCount() = genreArray.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderGenre = holder as GenreViewHolder
        genreArray[position].let { genre ->
            holderGenre.genre.text = genre.name
            holderGenre.genre.isChecked = genreState[position]
            // Checked rows get the blue_lighter tint and unchecked rows get the theme's history
            // tint, so the colour always follows genreState.
            if (genreState[position]) {
                holderGenre.genre.backgroundTintList =
                    ContextCompat.getColorStateList(holderGenre.itemView.context,
                        R.color.blue_lighter)
            } else {
                holderGenre.genre.backgroundTintList = themeHelper.colorHistory
            }
            // The state is read before it is flipped. For example, tapping an unchecked row 2 adds
            // its genre to genreSearch, sets genreState[2] to true, rebinds row 2 with the checked
            // tint and then calls the listener.
            holderGenre.genre.setOnClickListener {
                if (genreState[position]) {
                    genreSearch.remove(genre)
                } else {
                    genreSearch.add(genre)
                }
                genreState[position] = !genreState[position]
                notifyItemChanged(position)
                listener.getType(position, null, "filter")
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ) = GenreViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_genre, parent, false)
    )

    class GenreViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val genre: CheckBox = itemView.findViewById(R.id.grid)
    }
}
