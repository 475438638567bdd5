// Local stand-in for Firebase Authentication, written for this project (not Google's code), so that
// the app's sign-in runs without Google's servers.
package com.google.firebase.auth

/** Every sign-in failure of the stand-in; the message is user-facing. */
open class FirebaseAuthException(message: String) : Exception(message)
