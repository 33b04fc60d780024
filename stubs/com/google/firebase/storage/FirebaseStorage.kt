// Replacement for Cloud Storage for Firebase (com.google.firebase.storage), which isn't served: a
// small working store that keeps each object's bytes in a file under the app's files directory
// ("firebase-storage/<path>"). downloadUrl gives that file's Uri, which Glide loads; it fails when
// nothing was stored there. Only the members the app calls are here.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class FirebaseStorage private constructor() {

    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val path: String) {

    // Firebase finds the app without being handed a context; so does this, through the
    // application the process runs.
    private val file: File
        get() {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            return File(app.filesDir, "firebase-storage/$path")
        }

    fun child(pathString: String) = StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    val downloadUrl: Task<Uri>
        get() = file.let {
            if (it.isFile) Tasks.forResult(Uri.fromFile(it)) else Tasks.forException(FileNotFoundException(path))
        }

    fun putStream(stream: InputStream): Task<Void?> {
        file.parentFile!!.mkdirs()
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Tasks.forResult(null)
    }
}
