/*
 * Shows the app's connect screen until a server and token check succeeds, then the tabbed
 * workbench. The activity creates the notification channel, asks for notification permission on
 * API 33 and up, and hands the UI to AppRoot. AppRoot holds a nullable server/token pair: null
 * shows Entry, which calls Api.session and writes both values to the shared "obmerix" prefs only
 * on success. Otherwise it shows Workbench, which keeps the user and screen state across tabs. A
 * blank token shows AuthScreen inside Workbench, while logout also sets the pair to null and so
 * returns to Entry.
 */
package com.obmerix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * The launcher is registered as a field, before the activity starts, as the result API
     * requires; the empty callback means a denial does not change the app's flow.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, before any content is set.
        Push.ensureChannel(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { ObmeRixTheme { AppRoot() } }
    }
}

// MainActivity sets content once; navigation state lives here, Entry restores it from prefs.
@Composable
private fun AppRoot() {
    // Null means not connected; plain remember does not survive activity recreation, so a rotation
    // starts again from Entry.
    var connection by remember { mutableStateOf<Pair<String, String>?>(null) }
    // A local copy lets the compiler smart-cast the delegated var to non-null.
    val conn = connection
    if (conn == null) {
        Entry { server, token -> connection = server to token }
    } else {
        Workbench(
            initialServer = conn.first,
            token = conn.second,
            onDisconnected = { connection = null },
        )
    }
}

// ─── Entry: first-run / reconnect — server address + access token ───────────

private const val DEFAULT_SERVER = "http://10.0.2.2:8000"  // Android emulator → host machine

@Composable
private fun Entry(onConnected: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // Runs once, when Entry first enters composition; the Connect button sets the same flag again
    // before each attempt.
    LaunchedEffect(Unit) { Api.restrictToHost = true }
    // The same prefs file is read by Workbench and by the messaging service.
    val prefs = ctx.getSharedPreferences("obmerix", Context.MODE_PRIVATE)

    // On first run this prefills the emulator default and an empty token.
    var server by remember { mutableStateOf(prefs.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER) }
    var token by remember { mutableStateOf(prefs.getString("token", "") ?: "") }
    // Null hides the message line; editing the server clears it, but editing the token does not.
    var status by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF4F6F8)).padding(28.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("ObmeRix", fontSize = 28.sp, fontWeight = FontWeight.Black, color = Slate900)
        Text("Workbench", color = Slate500)
        Spacer(Modifier.height(28.dp))
        Text("Server address", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Slate500)
        OutlinedTextField(
            value = server, onValueChange = { server = it; status = null },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        Text("Access token", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Slate500)
        OutlinedTextField(
            value = token, onValueChange = { token = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Your login token") },
        )
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = {
                Api.restrictToHost = true
                scope.launch {
                    // The message shows while the request runs; on failure it is replaced, and on
                    // success Entry leaves composition.
                    status = "Checking…"
                    // Prefs are written only on success, so a failed attempt keeps the previously
                    // stored pair. An ApiException shows its own message; any other failure
                    // shows the generic text.
                    runCatching { Api.session(server, token) }.fold(
                        onSuccess = {
                            prefs.edit().putString("server", server).putString("token", token).apply()
                            onConnected(server, token)
                        },
                        onFailure = {
                            status = if (it is ApiException)
                                it.message else "Cannot reach server"
                        },
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Teal),
        ) { Text("Connect") }
        // The message is drawn in red, whether it is progress or an error.
        status?.let { Spacer(Modifier.height(10.dp)); Text(it, fontSize = 13.sp, color = Color(0xFFC62828)) }
    }
}

@Composable
fun Workbench(initialServer: String, token: String, onDisconnected: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the prefs lookup happens once per composition.
    val prefs = remember { ctx.getSharedPreferences("obmerix", Context.MODE_PRIVATE) }

    // Entry has stored both, so they come in as parameters.
    var server by remember { mutableStateOf(initialServer) }
    // This state shadows the token parameter, and remember has no key, so later changes to the
    // parameter are ignored here.
    var token by remember { mutableStateOf(token) }
    // Filled from prefs, which the AuthScreen callback below writes.
    var userName by remember { mutableStateOf(prefs.getString("user_name", "") ?: "") }
    var userEmail by remember { mutableStateOf(prefs.getString("user_email", "") ?: "") }
    var tab by remember { mutableStateOf(Tab.Home) }

    // Session-scoped screen state.
    var scanInput by remember { mutableStateOf("") }
    // Results live here rather than in the screens, so they survive tab switches until
    // clearSession.
    var scanResult by remember { mutableStateOf<PredictResult?>(null) }
    var batchResult by remember { mutableStateOf<BatchResult?>(null) }

    // Updates state and prefs together; passed to both AuthScreen and ProfileScreen.
    fun saveServer(v: String) { server = v; prefs.edit().putString("server", v).apply() }

    // Keep this device's push subscription in sync on every (auto-)login.
    LaunchedEffect(token) {
        // The effect restarts whenever token changes, so a new login syncs and a cleared token
        // skips it; sync errors are discarded.
        if (token.isNotEmpty()) {
            try {
                Push.sync(ctx, server, token)
            } catch (e: Exception) {
            }
        }
    }

    // Clear all session state.
    fun clearSession() {
        Fb.signOut()
        // The server key is kept, so the next login form still shows the last address.
        prefs.edit().remove("token").remove("user_name").remove("user_email").apply()
        // A blank token makes this composable show AuthScreen on the next recomposition while
        // staying in Workbench; only logout also goes back to Entry.
        token = ""; userName = ""; userEmail = ""
        scanResult = null; batchResult = null; scanInput = ""; tab = Tab.Home
    }

    // The early return keeps the Scaffold and logout from being composed without a token.
    if (token.isEmpty()) {
        Column(Modifier.fillMaxSize().background(CS.paper).verticalScroll(rememberScrollState())) {
            AuthScreen(server, ::saveServer) { session ->
                prefs.edit()
                    .putString("token", session.token)
                    .putString("user_name", session.user.name)
                    .putString("user_email", session.user.email)
                    .apply()
                // Setting token restarts the push-sync effect and switches to the tabbed layout.
                token = session.token; userName = session.user.name; userEmail = session.user.email
            }
        }
        return
    }

    fun logout() {
        // Captured before clearSession blanks the state, so both calls still use the session being
        // ended.
        val t = token; val s = server
        scope.launch {
            // drop this device from push before ending the session
            try {
                // Each call is wrapped separately, so a failure in either still leads to
                // clearSession and onDisconnected.
                Push.unregister(ctx, s, t)
            } catch (e: Exception) {
            }
            try {
                // Only the logout request is moved to the IO dispatcher; Push.unregister runs on
                // the scope's own dispatcher.
                withContext(Dispatchers.IO) { Api.logout(s, t) }
            } catch (e: Exception) {
            }
            clearSession()
            // Sets AppRoot's pair to null, which swaps Workbench out for Entry.
            onDisconnected()
        }
    }

    Scaffold(
        containerColor = CS.paper,
        bottomBar = { FloatingNav(tab) { tab = it } },
    ) { padding ->
        // Keying on `tab` gives each tab a fresh scroll state, so switching
        // screens always lands at the top instead of carrying over the
        // previous screen's scroll offset.
        Column(Modifier.padding(padding).fillMaxSize().background(CS.paper).verticalScroll(remember(tab) { ScrollState(0) })) {
            when (tab) {
                Tab.Home -> HomeScreen(server, userName,
                    onScan = { tab = Tab.Scan },
                    onBatch = { tab = Tab.Batch },
                    onHistory = { tab = Tab.History })
                // Input and result are passed down with setters, so the typed text and last result
                // remain after leaving the tab.
                Tab.Scan -> ScanScreen(server, token, scanInput, { scanInput = it }, scanResult,
                    { scanResult = it }, ::clearSession)
                Tab.Batch -> BatchScreen(server, token, batchResult, { batchResult = it }, ::clearSession)
                // Picking a past entry fills the Scan screen's result and switches to that tab.
                Tab.History -> HistoryScreen(server, token,
                    { scanResult = it; tab = Tab.Scan }, ::clearSession)
                // Profile gets the full logout, while the other screens get only clearSession.
                Tab.Profile -> ProfileScreen(server, userName, userEmail, ::saveServer, ::logout)
            }
        }
    }
}
