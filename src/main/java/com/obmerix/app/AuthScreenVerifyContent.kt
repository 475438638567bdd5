/*
 * Renders the email-verification step of sign-in as Compose content placed inside a column. The
 * panel reads and writes the state holders passed to the constructor, so any error, info, busy or
 * pending value it sets is seen by every other user of those holders. Continue and resend run
 * their work through launchAuth with the same scope and states. Back signs out and clears state
 * directly.
 */
package com.obmerix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseUser

import kotlinx.coroutines.CoroutineScope

/** Shown while an account exists but its email is not yet verified. */
internal class AuthScreenVerifyContent(
    val user: FirebaseUser,
    val onServer: (String) -> Unit,
    val scope: CoroutineScope,
    val onSession: (Session) -> Unit,
    val errorState: MutableState<String?>,
    val infoState: MutableState<String?>,
    val busyState: MutableState<Boolean>,
    val pendingState: MutableState<FirebaseUser?>,
    val addressState: MutableState<String>,
    val nameState: MutableState<String>
) {
    /** Card content: verification prompt with continue, resend and sign-out actions. */
    @Composable
    internal fun ColumnScope.verifyPanel() {
        Text(
            "Verify your email",
            color = CS.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "We sent a link to ${user.email}. Open it, then come back and tap " +
                "the button below. Check the spam folder too.",
            color = CS.muted,
            fontSize = 13.sp,
        )
        // The error and info lines each appear only when their state is non-null, each with its
        // own spacer, so both can show at once.
        errorState.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = CS.rose, fontSize = 13.sp)
        }
        infoState.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = CS.moss, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            text = "I have verified, continue",
            onClick = {
                launchAuth(onServer, scope, errorState, infoState, busyState, addressState) {
                    // The verified flag is read from the user returned by Fb.refresh, never from
                    // the constructor's user.
                    val fresh = Fb.refresh(user)
                    if (fresh.isEmailVerified) {
                        // Pending is cleared only when the check succeeds; otherwise it stays set
                        // and the error message is shown instead.
                        pendingState.value = null
                        complete(onSession, addressState, nameState, fresh)
                    } else {
                        errorState.value = "Not verified yet. Open the link in the email first."
                    }
                }
            },
            loading = busyState.value,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = {
                    launchAuth(onServer, scope, errorState, infoState, busyState, addressState) {
                        // The current address state is sent along with the user, and the info
                        // message is set only if this call returns without throwing.
                        Fb.sendVerification(user, addressState.value)
                        infoState.value = "Email sent again."
                    }
                },
            ) { Text("Resend the email", color = CS.ink, fontSize = 12.sp) }
            // Back bypasses launchAuth, so it runs at once on click and leaves busy, address and
            // name state unchanged.
            TextButton(
                onClick = {
                    Fb.signOut()
                    pendingState.value = null
                    errorState.value = null
                    infoState.value = null
                },
            ) { Text("Back", color = CS.ink, fontSize = 12.sp) }
        }
    }
}
