package com.obmerix.app

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val DEFAULT_SERVER = "https://server.example"

@Composable
fun App() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.getSharedPreferences("obmerix", Context.MODE_PRIVATE) }

    // getString is typed nullable, so the elvis keeps the state non-null.
    var server by remember { mutableStateOf(prefs.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER) }
    var token by remember { mutableStateOf(prefs.getString("token", "") ?: "") }
    var userName by remember { mutableStateOf(prefs.getString("user_name", "") ?: "") }
    var userEmail by remember { mutableStateOf(prefs.getString("user_email", "") ?: "") }
    var tab by remember { mutableStateOf(Tab.Home) }

    // Session-scoped screen state.
    var scanInput by remember { mutableStateOf("") }
    var scanResult by remember { mutableStateOf<PredictResult?>(null) }
    var batchResult by remember { mutableStateOf<BatchResult?>(null) }

    fun saveServer(v: String) { server = v; prefs.edit().putString("server", v).apply() }

    // Keep this device's push subscription in sync on every (auto-)login.
    LaunchedEffect(token) {
        // An empty token means signed out, so there is nothing to sync. A failed sync is ignored
        // and leaves the session in place.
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
        prefs.edit().remove("token").remove("user_name").remove("user_email").apply()
        token = ""; userName = ""; userEmail = ""
        // Screen state is wiped too, so the next user starts on Home with no leftover results.
        scanResult = null; batchResult = null; scanInput = ""; tab = Tab.Home
    }

    // With no token only the auth screen is shown; setting token in the callback recomposes
    // straight into the main UI.
    if (token.isEmpty()) {
        Column(Modifier.fillMaxSize().background(CS.paper).verticalScroll(rememberScrollState())) {
            AuthScreen(server, ::saveServer) { session ->
                prefs.edit()
                    .putString("token", session.token)
                    .putString("user_name", session.user.name)
                    .putString("user_email", session.user.email)
                    .apply()
                token = session.token; userName = session.user.name; userEmail = session.user.email
            }
        }
        return
    }

    fun logout() {
        // Snapshot the session first, because clearSession empties token and the calls below must
        // still target the session being ended.
        val t = token; val s = server
        scope.launch {
            // drop this device from push before ending the session
            try {
                Push.unregister(ctx, s, t)
            } catch (e: Exception) {
            }
            // Each call's failure is ignored on its own, so clearSession still runs and the device
            // signs out locally even when the server is unreachable.
            try {
                withContext(Dispatchers.IO) { Api.logout(s, t) }
            } catch (e: Exception) {
            }
            clearSession()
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
                    onGoScan = { tab = Tab.Scan },
                    onGoBatch = { tab = Tab.Batch },
                    onGoHistory = { tab = Tab.History })
                Tab.Scan -> ScanScreen(server, token, scanInput, { scanInput = it }, scanResult,
                    { scanResult = it }, ::clearSession)
                Tab.Batch -> BatchScreen(server, token, batchResult, { batchResult = it }, ::clearSession)
                // Picking a history entry reuses the scan result slot and switches to the Scan tab
                // to show it.
                Tab.History -> HistoryScreen(server, token,
                    { scanResult = it; tab = Tab.Scan }, ::clearSession)
                Tab.Profile -> ProfileScreen(server, userName, userEmail, ::saveServer, ::logout)
            }
        }
    }
}
