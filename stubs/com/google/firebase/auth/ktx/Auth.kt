// Stand-in for firebase-auth's Kotlin extension (com.google.firebase.auth.ktx), which isn't served.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
