// Stand-in for Firebase Authentication (com.google.firebase.auth), which isn't served: a plain
// sign-in service held in memory. A Google credential signs in a user whose uid follows from its
// ID token; nothing is checked with a server. Only the members the app calls are here.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<FirebaseUser> {
        val user = FirebaseUser(UUID.nameUUIDFromBytes(credential.idToken.orEmpty().toByteArray()).toString())
        currentUser = user
        return Tasks.forResult(user)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String) {
    var displayName: String? = null
        private set
    val email: String? = null

    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        displayName = request.displayName
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void?> = Tasks.forResult(null)
}

class AuthCredential internal constructor(val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null
        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }
        fun build() = UserProfileChangeRequest(displayName)
    }
}
