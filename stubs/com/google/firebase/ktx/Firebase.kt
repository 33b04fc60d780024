// Stand-in for the Firebase Kotlin entry point (com.google.firebase.ktx), which isn't served: the
// object that Firebase.auth and Firebase.storage hang on.
package com.google.firebase.ktx

object Firebase
