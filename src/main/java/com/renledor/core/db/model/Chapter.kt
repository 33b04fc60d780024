/*
 * Gson-mapped chapter with a name, a url, three flags that start false and a path that starts
 * empty.
 */
package com.renledor.core.db.model

import com.google.gson.annotations.SerializedName

class Chapter(
    @SerializedName("name") val name: String,
    @SerializedName("url") val url: String,
    @SerializedName("state") var state: Boolean = false,
    @SerializedName("new") var new: Boolean = false,
    @SerializedName("free") var free: Boolean = false,
    @SerializedName("path") var path: String = "",
)
