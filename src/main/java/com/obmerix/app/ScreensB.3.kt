package com.obmerix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
fun HistoryScreen(server: String, token: String, onOpen: (PredictResult) -> Unit, onExpired: () -> Unit) {
    // Bound to this composition, so opens still in flight are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<HistoryEntry>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val confirmClear = remember { mutableStateOf(false) }

    // Keyed on reload, so any change to its value restarts this effect and fetches the list again.
    LaunchedEffect(reload.intValue) {
        try {
            val list = withContext(Dispatchers.IO) { Api.listHistory(server, token) }
            items.value = list
            // Clears an error left by an earlier failed load, so it no longer shows above a fresh
            // list.
            err.value = null
        } catch (e: ApiException) {
            // A 401 ends the session through onExpired instead of showing a message. Other API
            // errors show the server's message.
            if (e.code == 401) onExpired() else err.value = e.message
        } catch (e: Exception) {
            err.value = "Could not reach the server."
        }
    }

    ScreenTitle("History", "Saved to your account, safe after you close the app")
    err.value?.let { Text(it, color = CS.rose, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp)) }

    val listValue = items.value
    // Null list with no error means loading. If the first load fails, only the error text shows.
    // If a later reload fails, the old list stays under the error.
    if (listValue == null && err.value == null) {
        AppCard { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp)) }
    } else if (listValue != null && listValue.isEmpty()) {
        AppCard { Text("No predictions yet. Analyse an enzyme first.", color = CS.muted, fontSize = 13.sp) }
    } else if (listValue != null) {
        listValue.forEach { h ->
            val tone = toneFor(h.code)
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(50.dp).clip(CircleShape).background(tone.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
                        // The score is shown scaled by 100 and rounded, so 0.876 shows as 88.
                        Text("${(h.score * 100).roundToInt()}", color = tone, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(h.label, color = CS.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(prettyTime(h.createdAt) + "  |  " + h.length + " aa", color = CS.muted, fontSize = 12.sp)
                    }
                    IconButton(onClick = {
                        // Load the saved entry's full prediction and show it on the result screen.
                        scope.launch {
                            try {
                                val result = withContext(Dispatchers.IO) { Api.getHistoryItem(server, token, h.id) }
                                // Runs back on the scope's context after the IO call, so
                                // navigation happens off the IO thread.
                                onOpen(result)
                            } catch (e: ApiException) {
                                if (e.code == 401) onExpired() else err.value = e.message
                            } catch (e: Exception) {
                                err.value = "Could not reach the server."
                            }
                        }
                    }) { Icon(Icons.Filled.Search, contentDescription = "Open", tint = CS.indigo) }
                    IconButton(onClick = {
                        act(scope, onExpired, reload, err) { Api.deleteHistory(server, token, h.id) }
                    }) { Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = CS.muted) }
                }
            }
        }
        // Only reached for a non-empty list, since the empty case is handled above.
        GhostButton(
            label = "Clear all history",
            onClick = { confirmClear.value = true },
            modifier = Modifier.padding(16.dp),
            tone = CS.rose
        )
    }

    // The clear request starts only after the user confirms in this dialog.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear.value = false
                    act(scope, onExpired, reload, err) { Api.clearHistory(server, token) }
                }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("Cancel") } },
            title = { Text("Clear all history?") },
            text = { Text("This removes every saved prediction from your account. This cannot be undone.") },
        )
    }
    Spacer(Modifier.height(12.dp))
}
