/*
 * Builds the sign-in screen and the home screen in Compose. AuthScreen keeps its form in
 * remembered MutableState holders. Every auth action goes through launchAuth, which clears the
 * messages, sets busy, reports the trimmed server address through onServer and runs a suspend
 * block in the composition's coroutine scope, turning failures into an error message. A sign-in
 * whose email is already verified goes to complete, which exchanges an ID token with the server
 * for a Session and passes it to onSession. An unverified user is stored as pending, which swaps
 * the form for the verification panel. HomeScreen checks server health each time the server string
 * changes and shows the result as a three-state indicator.
 */
package com.obmerix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts log in, sign up, password reset and Google sign-in. It takes server only as the starting
 * value of the address field. Because remember has no key, a later change to server does not reset
 * what the user typed.
 */
@Composable
fun AuthScreen(server: String, onServer: (String) -> Unit, onSession: (Session) -> Unit) {
    // Coroutines started through launchAuth run in this scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Needed only by Fb.google for the Google sign-in flow.
    val context = LocalContext.current

    var register by remember { mutableStateOf(false) }
    // Name, address, busy, error, info and pending are kept as MutableState objects as well as
    // delegated vars. That lets launchAuth, complete and AuthScreenVerifyContent read and write
    // them from outside this function.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPw by remember { mutableStateOf(false) }
    val addressState = remember { mutableStateOf(server) }
    var address by addressState

    var showServer by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    var error by errorState
    var info by infoState
    // Signed-in user still waiting for email confirmation.
    val pendingState = remember { mutableStateOf<FirebaseUser?>(null) }
    var pending by pendingState

    Column(Modifier.fillMaxWidth()) {
        // Brand header: leaf mark on the hero panel.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 36.dp, bottomEnd = 36.dp))
                .background(CS.hero)
                .padding(top = 56.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LeafMark(size = 72.dp)
            Spacer(Modifier.height(14.dp))
            Text("ObmeRix AI", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            Text("Read the photosynthesis signal in any protein", color = CS.lime, fontSize = 13.sp)
        }

        // Copying the delegated property into a local val allows the smart cast to non-null that
        // the verification panel needs.
        val pendingUser = pending
        if (pendingUser != null) {
            // Verification step: wait until the emailed link is opened, then finish sign-in.
            AppCard(Modifier.padding(top = 14.dp)) {
                // The panel receives the same state holders instead of their values, so whatever
                // it writes shows up in this screen. Setting pendingState back to null brings back
                // the form on the next recomposition.
                with(AuthScreenVerifyContent(pendingUser, onServer, scope, onSession, errorState, infoState,
                    busyState, pendingState, addressState, nameState)) { verifyPanel() }
            }
        } else {
            AppCard(Modifier.padding(top = 14.dp)) {
                // Log in / Sign up switch.
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(CS.paper)
                        .padding(4.dp)
                ) {
                    // Each pair is the mode value and its label. A tab is highlighted when its
                    // value equals register.
                    for ((isReg, label) in listOf(false to "Log in", true to "Sign up")) {
                        val sel = register == isReg
                        // Switching tabs also clears error and info, so a message from one mode
                        // does not stay visible in the other.
                        Box(
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(11.dp))
                                .background(if (sel) CS.forest else Color.Transparent)
                                .clickable { register = isReg; error = null; info = null }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(label, color = if (sel) Color.White else CS.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // The name field appears only in sign-up mode. Its text is not cleared when
                // switching back to log in.
                if (register) {
                    OutlinedTextField(
                        value = name, onValueChange = { name = it }, label = { Text("Name") },
                        leadingIcon = { Icon(Icons.Filled.Person, null, tint = CS.muted) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = fieldColors()
                    )
                    Spacer(Modifier.height(10.dp))
                }
                OutlinedTextField(
                    value = email, onValueChange = { email = it }, label = { Text("Email") },
                    leadingIcon = { Icon(Icons.Filled.Email, null, tint = CS.muted) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = fieldColors(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = password, onValueChange = { password = it }, singleLine = true,
                    label = { Text(if (register) "Password (min 8 chars)" else "Password") },
                    leadingIcon = { Icon(Icons.Filled.Lock, null, tint = CS.muted) },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = fieldColors(),
                    visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { IconButton(onClick = { showPw = !showPw }) { Icon(if (showPw) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, null, tint = CS.muted) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )

                if (!register) {
                    // A blank email stops here with a local error and never launches. Otherwise
                    // the reset runs through launchAuth, so a failure becomes an error, and the
                    // info text is set only if resetPassword returns without throwing.
                    TextButton(onClick = {
                        if (email.isBlank()) error = "Type your email above first."
                        else launchAuth(onServer, scope, errorState, infoState, busyState, addressState) {
                            Fb.resetPassword(email)
                            info = "Check your inbox for a reset link."
                        }
                    }) { Text("Forgot password?", color = CS.lime, fontSize = 13.sp) }
                }

                // launchAuth clears both messages before each attempt, and a tab click clears them
                // too. Between those points an attempt sets at most one of them.
                error?.let { Spacer(Modifier.height(6.dp)); Text(it, color = CS.rose, fontSize = 13.sp) }
                info?.let { Spacer(Modifier.height(6.dp)); Text(it, color = CS.moss, fontSize = 13.sp) }

                Spacer(Modifier.height(16.dp))

                // The checks run in order. Missing fields come first, then the 8-character
                // minimum, which applies only when registering. For example, signing up with a
                // 7-character password gets the second message, while logging in accepts any
                // non-empty password. A whitespace-only password passes, because only isEmpty is
                // checked.
                PrimaryButton(if (register) "Create account" else "Log in", {
                    if (email.isBlank() || password.isEmpty() || (register && name.isBlank())) {
                        error = "Please fill in all fields."
                    } else if (register && password.length < 8) {
                        error = "The password needs at least 8 characters."
                    } else {
                        launchAuth(onServer, scope, errorState, infoState, busyState, addressState) {
                            // A verified user completes sign-in at once. Otherwise storing the
                            // user in pending switches the card to the verification panel on the
                            // next recomposition.
                            val user = if (register) Fb.signUp(email, password, name) else Fb.signIn(email, password)
                            if (user.isEmailVerified) {
                                complete(onSession, addressState, nameState, user)
                            } else {
                                pending = user
                                info = "We sent a confirmation link to your email."
                            }
                        }
                    }
                }, loading = busy)

                Spacer(Modifier.height(10.dp))

                // The busy check here blocks starting a second sign-in while one is running. The
                // primary button gets loading = busy instead. The Google result goes straight to
                // complete with no email-verification check.
                GhostButton("Continue with Google", onClick = {
                    if (!busy) launchAuth(onServer, scope, errorState, infoState, busyState, addressState) { complete(onSession, addressState, nameState, Fb.google(context)) }
                }, modifier = Modifier.fillMaxWidth())
            }
        }

        // Server settings, collapsed behind a toggle.
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Hiding the settings keeps the typed address. The address reaches onServer only when
            // an auth action is launched.
            TextButton(onClick = { showServer = !showServer }) {
                Text(if (showServer) "Hide server settings" else "Server settings", color = CS.muted, fontSize = 13.sp)
            }
            if (showServer) {
                OutlinedTextField(
                    value = address, onValueChange = { address = it }, label = { Text("Server address") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = fieldColors()
                )
                Text("Default: https://obmerix.example", color = CS.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Finishes sign-in for a FirebaseUser. It gets an ID token with force = true, sends it with a
 * display name to Api.firebaseLogin on the IO dispatcher, then calls onSession back on the
 * caller's dispatcher. The name from the account wins; the typed name is used only when
 * displayName is null. Any exception propagates to launchAuth's handlers.
 */
internal suspend fun complete(
    onSession: (Session) -> Unit,
    address: MutableState<String>,
    name: MutableState<String>,
    user: FirebaseUser,
) {
    val idToken = Fb.idToken(user, force = true)
    val s = withContext(Dispatchers.IO) {
        Api.firebaseLogin(address.value, idToken, user.displayName ?: name.value)
    }
    onSession(s)
}

/**
 * Runs one auth action with shared status handling. The reset of error, info and busy happens
 * synchronously, before the coroutine starts. That way the UI shows busy and drops old messages at
 * once, even before the block suspends.
 */
internal fun launchAuth(
    onServer: (String) -> Unit,
    scope: CoroutineScope,
    error: MutableState<String?>,
    info: MutableState<String?>,
    busy: MutableState<Boolean>,
    address: MutableState<String>,
    block: suspend () -> Unit,
) {
    error.value = null; info.value = null; busy.value = true
    // The trimmed address is reported on every attempt, so the last address used for
    // authentication is the one passed up.
    onServer(address.value.trim())
    scope.launch {
        // ApiException keeps its own message, and any other exception is turned into text by
        // Fb.message. CancellationException is rethrown so that leaving the screen cancels quietly
        // instead of showing an error. The finally clears busy in every case, cancellation
        // included.
        try { block() }
        catch (e: ApiException) { error.value = e.message }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error.value = Fb.message(e) }
        finally { busy.value = false }
    }
}

/**
 * Shows the greeting, the scan entry points and a server reachability card. The three callbacks
 * only navigate; this screen keeps no state except the health status.
 */
@Composable
fun HomeScreen(server: String, userName: String, onScan: () -> Unit, onBatch: () -> Unit, onHistory: () -> Unit) {
    val status = remember { mutableIntStateOf(0) } // 0 checking, 1 OK, 2 failed
    // Keyed on server, so a new address cancels any check still running and starts another.
    // Resetting to 0 first makes the indicator show "checking" again instead of the old result.
    LaunchedEffect(server) {
        status.intValue = 0
        val ok = withContext(Dispatchers.IO) { Api.health(server) }
        status.intValue = if (ok) 1 else 2
    }

    // Takes the first word of the trimmed name. For example, "  Green Leaf " gives "Green", and a
    // name without spaces is used whole. An empty or blank name falls back to a plain "Hello".
    val first = userName.trim().substringBefore(' ')
    Column(
        Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 26.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            if (first.isBlank()) "Hello" else "Hello, $first",
            color = CS.muted, fontSize = 14.sp
        )
        Text("What shall we scan today?", color = CS.ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    }

    // Hero banner
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(CS.hero)
            .padding(22.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Is this protein part of photosynthesis?", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("Paste an amino acid sequence and get a score with the evidence behind it.", color = Color(0xFFCDEFD9), fontSize = 13.sp)
            }
            Spacer(Modifier.width(12.dp))
            LeafMark(size = 54.dp)
        }
        Spacer(Modifier.height(18.dp))
        PrimaryButton("Scan a sequence", onScan, light = true)
    }

    // Quick actions
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ActionTile("Batch file", "Score a FASTA or CSV", Modifier.weight(1f), onBatch)
        ActionTile("History", "Your saved scans", Modifier.weight(1f), onHistory)
    }

    // Server status
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 1 maps to leaf, 2 to rose, and anything else, including the initial 0, to amber. The
            // label below follows the same mapping.
            val c = when (status.intValue) { 1 -> CS.leaf; 2 -> CS.rose; else -> CS.amber }
            Box(Modifier.size(10.dp).clip(CircleShape).background(c))
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    when (status.intValue) { 1 -> "Server connected"; 2 -> "Server not reachable"; else -> "Checking server..." },
                    color = CS.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                )
                // The hint appears only when the check failed.
                if (status.intValue == 2) Text("Open Profile and check the server address.", color = CS.muted, fontSize = 12.sp)
            }
        }
    }

    AppCard {
        Text("How to read the score", color = CS.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Scores near 1 mean the model sees patterns linked to photosynthesis. Treat the result as a " +
            "lead — the evidence and motif chips under the score show why.",
            color = CS.muted, fontSize = 13.sp
        )
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * A tappable tile in the quick-action row. The caller's modifier goes first so its weight applies.
 * Clip comes before background so the corners are rounded. Clickable comes before padding so the
 * padded area also responds to taps.
 */
@Composable
private fun ActionTile(title: String, sub: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(20.dp)).background(CS.card).clickable { onClick() }.padding(16.dp)
    ) {
        Text(title, color = CS.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(sub, color = CS.muted, fontSize = 12.sp, textAlign = TextAlign.Start)
    }
}
