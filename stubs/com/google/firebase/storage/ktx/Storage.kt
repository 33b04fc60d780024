// Stand-in for firebase-storage's Kotlin extension (com.google.firebase.storage.ktx), which isn't
// served.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()
