/*
 * Pairs an optional id with an optional name for one genre.
 */
package com.renledor.ui.searchActivity.model

data class Genres(val id : String?, val name : String?)
