/*
 * Profile summary built by getCurrentUser, with favorite holding the bookmark total.
 */
package com.renledor.core.network.api.model

data class User(
    val id: Int,
    val name: String,
    val balance: Int,
    val count: Int,
    val favorite: Int
)
