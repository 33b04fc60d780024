/*
 * Gson-mapped pair of a url and its referer string, compared by both fields.
 */
package com.renledor.core.db.model

import com.google.gson.annotations.SerializedName

data class Page(
    @SerializedName("url") val url: String,
    @SerializedName("referer") val referer: String
)
