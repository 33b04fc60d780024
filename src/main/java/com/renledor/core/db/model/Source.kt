/*
 * Immutable value of a url, name and icon, each of which may be null.
 */
package com.renledor.core.db.model

data class Source(
    val url: String?,
    val name: String?,
    val icon: String?
)
