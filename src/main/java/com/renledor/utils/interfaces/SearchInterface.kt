/*
 * Single-method callback whose parameters all have defaults, so callers pass only the ones they
 * need.
 */
package com.renledor.utils.interfaces

import android.widget.ImageButton

import com.renledor.core.db.model.Source

interface SearchInterface {

    fun getType(pos: Int = 0, view: ImageButton? = null, action: String = "", source: Source? = null)

}
