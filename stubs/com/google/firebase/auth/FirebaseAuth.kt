// Stand-in for Firebase Authentication (com.google.firebase.auth), which isn't served: a plain
// sign-in service held in memory. A Google credential signs in a user whose uid follows from its
// ID token, with the name and e-mail its claims give; nothing is checked with a server. Only the
// members the app calls are here.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.json.JSONObject

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<FirebaseUser> {
        // As the real service does, the name and e-mail come from the Google ID token's claims: its
        // middle part, base64url-encoded JSON.
        val claims = credential.idToken?.split(".")?.getOrNull(1)
            ?.let { JSONObject(String(Base64.decode(it, Base64.URL_SAFE))) }
        val user = FirebaseUser(
            UUID.nameUUIDFromBytes(credential.idToken.orEmpty().toByteArray()).toString(),
            claims?.optString("name")?.ifEmpty { null }, claims?.optString("email")?.ifEmpty { null }
        )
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

class FirebaseUser internal constructor(val uid: String, displayName: String?, val email: String?) {
    var displayName: String? = displayName
        private set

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
