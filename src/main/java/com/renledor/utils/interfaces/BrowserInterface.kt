/*
 * Callbacks reporting a title and subtitle, a loading flag and a code string.
 */
package com.renledor.utils.interfaces

interface BrowserInterface {

    fun onTitleChanged(title: CharSequence?, subtitle: CharSequence?)

    fun onLoadingStateChanged(isLoading: Boolean)

    fun getCode(code: String)

}
