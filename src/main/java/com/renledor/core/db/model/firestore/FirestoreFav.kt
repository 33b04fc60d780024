package com.renledor.core.db.model.firestore

/**
 * Every property has a default, giving the no-argument constructor that Firestore object mapping
 * needs, and a setter, through which the mapping fills it.
 */
class FirestoreFav {
    var press: Boolean = true
    var name: String = "null"
    var imgUrl: String = "null"
    var urlManga: String = "null"
    var newChapter: Int = 0
    var source: String = "null"
    var collection: String = "read"

}
