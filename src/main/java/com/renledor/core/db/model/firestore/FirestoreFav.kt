package com.renledor.core.db.model.firestore

/**
 * Every property has a default, giving the no-argument constructor that Firestore object mapping
 * needs.
 */
class FirestoreFav {
    val press: Boolean = true
    val name: String = "null"
    val imgUrl: String = "null"
    val urlManga: String = "null"
    val newChapter: Int = 0
    val source: String = "null"
    val collection: String = "read"

}
