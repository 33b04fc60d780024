/*
 * Queries a content Uri for its "_data" column and returns the first row's string, or null when
 * there is no cursor or no row; finally closes the cursor even if getColumnIndexOrThrow throws.
 */
package com.renledor.utils.paths

import android.content.Context
import android.database.Cursor
import android.net.Uri

//вспомогательный метод для получения file path из uri
fun getDataColumn(context: Context, uri: Uri, selection: String?,
                  selectionArgs: Array<String>?): String? {
    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf(column)
    try {
        cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null) ?: return null
        if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(columnIndex)
        }
    } finally {
        cursor?.close()
    }
    return null

}
