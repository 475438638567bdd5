// Local stand-in for Firebase Authentication, written for this project (not Google's code), so that
// the app's sign-in runs without Google's servers.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import org.json.JSONObject

/** A signed-in user. Name and verification state are a snapshot, renewed by reload(). */
class FirebaseUser internal constructor(private val account: Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    var displayName: String? = account.name
        private set
    var isEmailVerified: Boolean = account.verified
        private set

    fun reload(): Task<Void> {
        displayName = account.name
        isEmailVerified = account.verified
        return Tasks.forResult(null)
    }

    /** Token = "fbid." + base64url (no padding) of the JSON claims, read from the account store. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val claims = JSONObject().put("uid", account.uid).put("email", account.email)
            .put("name", account.name ?: "").put("email_verified", account.verified)
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray(Charsets.UTF_8))
        return Tasks.forResult(GetTokenResult("fbid.$body"))
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.displayName?.let { account.name = it; displayName = it }
        return Tasks.forResult(null)
    }

    /** Records a pending verification link for this email; FirebaseAuth.openVerificationLink opens it. */
    fun sendEmailVerification(settings: ActionCodeSettings? = null): Task<Void> {
        account.linkSent = true
        return Tasks.forResult(null)
    }
}

class GetTokenResult internal constructor(val token: String?)

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var name: String? = null
        fun setDisplayName(name: String?) = apply { this.name = name }
        fun build() = UserProfileChangeRequest(name)
    }
}

class ActionCodeSettings private constructor(val url: String?) {
    class Builder {
        private var url: String? = null
        fun setUrl(url: String) = apply { this.url = url }
        fun build() = ActionCodeSettings(url)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}
