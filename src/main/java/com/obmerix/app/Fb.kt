package com.obmerix.app

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's wrapper over Firebase Authentication. Every suspend call waits on the IO dispatcher, and
 * failures reach the caller as Firebase's own exceptions.
 */
object Fb {
    private val auth get() = FirebaseAuth.getInstance()

    suspend fun signIn(email: String, password: String): FirebaseUser =
        auth.signInWithEmailAndPassword(email.trim(), password).await().signedIn()

    /** Creates the account, names it and mails the verification link. */
    suspend fun signUp(email: String, password: String, name: String): FirebaseUser {
        val user = auth.createUserWithEmailAndPassword(email.trim(), password).await().signedIn()
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name.trim()).build()).await()
        user.sendEmailVerification().await()
        return user
    }

    fun signOut() { auth.signOut() }

    /** Re-reads the user (verification state included) and returns the fresh current user. */
    suspend fun refresh(user: FirebaseUser): FirebaseUser {
        user.reload().await()
        return auth.currentUser ?: user
    }

    /** Mails the verification link again, continuing to the server [address]. */
    suspend fun sendVerification(user: FirebaseUser, address: String) {
        user.sendEmailVerification(ActionCodeSettings.newBuilder().setUrl(address.trim()).build()).await()
    }

    suspend fun resetPassword(email: String) {
        auth.sendPasswordResetEmail(email.trim()).await()
    }

    suspend fun idToken(user: FirebaseUser, force: Boolean): String =
        user.getIdToken(force).await().token ?: error("No sign-in token.")

    /**
     * Google sign-in. There is no account chooser here ([context] would host it): the Firebase Auth
     * stand-in holds the device's Google account.
     */
    suspend fun google(context: Context): FirebaseUser = auth.signInWithGoogle().await().signedIn()

    /** User-facing text for a failure of the calls above. */
    fun message(e: Exception): String =
        if (e is FirebaseNetworkException) "Cannot reach the sign-in service."
        else e.message ?: "Something went wrong. Try again."

    private fun AuthResult.signedIn(): FirebaseUser = user ?: error("Sign-in returned no user.")

    // Tasks.await blocks, so it runs on IO; it wraps a failure in ExecutionException, unwrapped here.
    private suspend fun <T> Task<T>.await(): T = withContext(Dispatchers.IO) {
        try { Tasks.await(this@await) } catch (e: ExecutionException) { throw e.cause ?: e }
    }
}
