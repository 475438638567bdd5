package com.obmerix.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAccount
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/** The server replacement, started once per test JVM the way the README starts it. */
object TestServer {
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/server/ObmeRixServer.java", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        check(p.inputStream.bufferedReader().readLine()?.contains("listening") == true)
        "http://127.0.0.1:$port"
    }
    private var n = 0

    fun newEmail() = "user${System.nanoTime()}${n++}@example.com"

    /** A signed-in account's server session, made through the app's own Fb and Api. */
    fun session(name: String = "Ada Lovelace", email: String = newEmail()): Session = runBlocking {
        val auth = FirebaseAuth.getInstance()
        auth.googleAccount = GoogleAccount(email, name)
        val user = Fb.google(ApplicationProvider.getApplicationContext())
        auth.googleAccount = null
        Api.firebaseLogin(url, Fb.idToken(user, true), name)
    }

    /** The push tokens the server holds for a session. */
    fun devices(token: String): String {
        val c = URL("$url/api/devices").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return c.inputStream.bufferedReader().readText()
    }
}

fun AppRule.waitForText(text: String, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.tap(text: String, last: Boolean = false) {
    waitForText(text)
    onAllNodesWithText(text).run { if (last) onLast() else onFirst() }.performClick()
}

fun AppRule.tab(label: String) = onNode(isSelectable() and hasText(label)).performClick()

fun AppRule.type(index: Int, text: String) = onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

/** Entry: the user types the server address and a token, then taps Connect. */
fun AppRule.connect(token: String, server: String = TestServer.url) {
    type(0, server); type(1, token); tap("Connect")
}

/** Entry with no token leads to sign-in; the device's Google account signs in to Home. */
fun AppRule.signInWithGoogle(name: String, email: String = TestServer.newEmail()) {
    connect("")
    FirebaseAuth.getInstance().googleAccount = GoogleAccount(email, name)
    tap("Continue with Google")
    waitForText("Hello, ${name.substringBefore(' ')}")
    FirebaseAuth.getInstance().googleAccount = null
}
