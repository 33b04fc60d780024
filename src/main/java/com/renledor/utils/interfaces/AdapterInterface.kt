/*
 * Single-method callback receiving an item position, an ImageButton and a nullable action string.
 */
package com.renledor.utils.interfaces

import android.widget.ImageButton

interface AdapterInterface {

    fun getMenu(position: Int, view: ImageButton, action: String?)

}
