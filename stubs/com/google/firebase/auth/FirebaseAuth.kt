// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, which the registry
// doesn't serve). A sign-in service is not rebuilt: this keeps the user signed in in this
// process. Anonymous sign-in gives a new uid (or keeps the anonymous user there is); an email
// sign-in gives the uid that the address had before in this process, or a new one; linking gives
// the anonymous user the address unless another uid has it. No password is checked.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    /** email to uid, of the addresses signed in or linked in this process */
    private val accounts = HashMap<String, String>()

    fun signInAnonymously(): Task<AuthResult> =
        signedIn(currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(UUID.randomUUID().toString(), null))

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signedIn(FirebaseUser(accounts[email] ?: UUID.randomUUID().toString(), email))

    fun signOut() {
        currentUser = null
    }

    internal fun link(user: FirebaseUser, email: String): Task<AuthResult> =
        if (accounts[email].let { it != null && it != user.uid }) {
            Tasks.forException(Exception("This email is already linked to another account."))
        } else {
            signedIn(FirebaseUser(user.uid, email))
        }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        user.email?.let { accounts[it] = user.uid }
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {

    val isAnonymous: Boolean
        get() = email == null

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        FirebaseAuth.getInstance().link(this, credential.email)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val email: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email)
}
