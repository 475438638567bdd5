// Local stand-in for Firebase Authentication, written for this project (not Google's code), so that
// the app's sign-in runs without Google's servers. Only the members the app's Fb wrapper calls, plus
// two hooks a test or a run drives: openVerificationLink and googleAccount.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** An account of the in-memory store; the stand-in for Firebase's user records. */
internal class Account(val email: String, val password: String?) {
    val uid = UUID.randomUUID().toString().replace("-", "")
    @Volatile var name: String? = null
    @Volatile var verified = false
    @Volatile var linkSent = false
}

/** The account Google's chooser would hand over on this device. */
data class GoogleAccount(val email: String, val name: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    private val accounts = ConcurrentHashMap<String, Account>()

    @Volatile var currentUser: FirebaseUser? = null
        private set

    /** Google account used by signInWithGoogle; none by default. */
    @Volatile var googleAccount: GoogleAccount? = null

    /** Makes an unverified account and signs it in; fails if the email is taken. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = Account(email, password)
        if (accounts.putIfAbsent(key(email), account) != null) return fail("An account with this email already exists.")
        return signedIn(account)
    }

    /** Same answer for an unknown email and a wrong password. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[key(email)]
        if (account == null || account.password != password) return fail("Wrong email or password.")
        return signedIn(account)
    }

    /** Signs in with [googleAccount], creating its account if needed; Google accounts are verified. */
    fun signInWithGoogle(): Task<AuthResult> {
        val google = googleAccount ?: return fail("No Google account on this device.")
        val account = accounts.getOrPut(key(google.email)) { Account(google.email, null) }
        account.verified = true
        if (account.name == null) account.name = google.name
        return signedIn(account)
    }

    /** Succeeds silently for any email, as with email enumeration protection. */
    fun sendPasswordResetEmail(email: String): Task<Void> = Tasks.forResult(null)

    fun signOut() { currentUser = null }

    /** Opens the verification link mailed to [email], which verifies the account; throws if none was sent. */
    fun openVerificationLink(email: String) {
        val account = accounts[key(email.trim())]
        if (account == null || !account.linkSent) throw FirebaseAuthException("No verification link was sent to $email.")
        account.verified = true
    }

    private fun key(email: String) = email.lowercase()

    private fun <T> fail(message: String): Task<T> = Tasks.forException(FirebaseAuthException(message))

    private fun signedIn(account: Account): Task<AuthResult> =
        Tasks.forResult(AuthResult(FirebaseUser(account).also { currentUser = it }))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}
