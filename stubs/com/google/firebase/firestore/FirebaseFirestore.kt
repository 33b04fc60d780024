// Replacement for Cloud Firestore (com.google.firebase.firestore), which isn't served: a small
// working store held in memory. It keeps the documents the app writes, by path, gives them back,
// and calls snapshot listeners on the main thread when they are added and whenever their
// document or collection changes. Only the members the app calls are here.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class FirebaseFirestore private constructor() {

    private val documents = mutableMapOf<String, Map<String, Any?>>()
    private val documentListeners = mutableListOf<Pair<String, EventListener<DocumentSnapshot>>>()
    private val collectionListeners = mutableListOf<Pair<String, EventListener<QuerySnapshot>>>()
    private val main = Handler(Looper.getMainLooper())

    fun document(path: String) = DocumentReference(this, path)

    fun collection(path: String) = CollectionReference(this, path)

    internal fun write(path: String, fields: Map<String, Any?>?) {
        if (fields == null) documents.remove(path) else documents[path] = fields
        documentListeners.filter { it.first == path }.forEach { post(it) }
        collectionListeners.filter { it.first == path.substringBeforeLast('/') }.forEach { postCollection(it) }
    }

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>) =
        post(Pair(path, listener).also { documentListeners.add(it) })

    internal fun listenCollection(path: String, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val entry = Pair(path, listener).also { collectionListeners.add(it) }
        postCollection(entry)
        return ListenerRegistration { collectionListeners.remove(entry) }
    }

    private fun snapshot(path: String) = DocumentSnapshot(document(path), documents[path])

    // Listeners get the state of the time they run, as Firestore does, not a copy made earlier.
    private fun post(entry: Pair<String, EventListener<DocumentSnapshot>>) {
        main.post { entry.second.onEvent(snapshot(entry.first), null) }
    }

    private fun postCollection(entry: Pair<String, EventListener<QuerySnapshot>>) {
        main.post {
            if (entry !in collectionListeners) return@post
            val paths = documents.keys.filter { it.substringBeforeLast('/') == entry.first }.sorted()
            entry.second.onEvent(QuerySnapshot(paths.map { snapshot(it) }), null)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance

        /** An object's fields by name, as Firestore stores a written object; a map as it is. */
        internal fun fieldsOf(data: Any): Map<String, Any?> =
            if (data is Map<*, *>) data.entries.associate { it.key.toString() to it.value }
            else fieldList(data.javaClass).associate { it.name to it.get(data) }

        internal fun fieldList(type: Class<*>): List<Field> =
            generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                .onEach { it.isAccessible = true }.toList()
    }
}

/** Stops a listener; the events of its collection reach it no more. */
fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException : Exception()

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {

    fun set(data: Any): Task<Void?> {
        db.write(path, FirebaseFirestore.fieldsOf(data))
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void?> {
        db.write(path, null)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = db.listen(path, listener)
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = db.listenCollection(path, listener)
}

/** A document as read; its fields are null when it doesn't exist. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {

    fun getBoolean(field: String) = fields?.get(field) as? Boolean

    /**
     * A new object of the type (it needs a no-argument constructor), each field handed to the
     * setter or public field of the same name, as Firestore maps documents; others are skipped.
     */
    fun <T> toObject(valueType: Class<T>): T {
        val value = valueType.getDeclaredConstructor().newInstance()
        fields!!.forEach { (name, field) ->
            val setter = valueType.methods.firstOrNull { it.name == "set" + name.replaceFirstChar(Char::uppercase) && it.parameterCount == 1 }
            if (setter != null) setter.invoke(value, field)
            else valueType.fields.firstOrNull { it.name == name && !Modifier.isFinal(it.modifiers) }?.set(value, field)
        }
        return value
    }
}

/** The documents of a collection. */
class QuerySnapshot internal constructor(private val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {

    val isEmpty: Boolean
        get() = documents.isEmpty()

    override fun iterator() = documents.iterator()
}
