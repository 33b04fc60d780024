/*
 * Single-method callback receiving a collection name and a write flag.
 */
package com.renledor.utils.interfaces

interface CollectionInterface {

    fun getCollection(name: String, write: Boolean)

}
