package com.obmerix.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.background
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Loads a saved prediction and passes it to onOpen. */
private suspend fun openHistoryEntry(
    onOpen: (PredictResult) -> Unit,
    onExpired: () -> Unit,
    server: String,
    token: String,
    entry: HistoryEntry,
    errorState: MutableState<String?>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            Api.getHistoryItem(server, token, entry.id)
        }
        onOpen(result)
    } catch (e: ApiException) {
        // A 401 means the token was rejected, so the session ends through onExpired. Any other
        // ApiException shows its message. This catch must stay ahead of the generic one.
        if (e.code == 401) onExpired() else errorState.value = e.message
    } catch (e: Exception) {
        // Failures other than ApiException, such as network errors, get one fixed message.
        errorState.value = "Could not reach the server."
    }
}

/**
 * Runs the prediction while reporting its progress stages, then passes the
 * result to onResult. busy is cleared however it ends.
 */
internal suspend fun runScan(
    onResult: (PredictResult) -> Unit,
    onExpired: () -> Unit,
    server: String,
    token: String,
    cleaned: String,
    stage: MutableIntState,
    errorState: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = withContext(Dispatchers.IO) {
            Api.predict(server, token, cleaned) { i -> stage.intValue = i }
        }
        // Stage 4 is set only after predict returns. The 350 ms pause lets it be seen before
        // onResult runs.
        stage.intValue = 4
        delay(350)
        onResult(r)
    } catch (e: ApiException) {
        if (e.code == 401) onExpired() else errorState.value = e.message
    } catch (e: Exception) {
        errorState.value = "Could not reach the server."
    } finally {
        // Runs on success, on error and on coroutine cancellation.
        busy.value = false
    }
}

@Composable
fun ResultSection(r: PredictResult) {
    // The same tone colours both the gauge and the pill.
    val col = toneFor(r.code)
    AppCard {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Locale.US keeps a dot separator on every device, so 0.734 shows as "0.73", never
            // "0,73".
            ScoreGauge(r.score.toFloat(), col, "%.2f".format(Locale.US, r.score), "ObmeRix score")
            Spacer(Modifier.height(6.dp))
            Pill(r.label, col)
            Spacer(Modifier.height(8.dp))
            // Confidence is a fraction: 0.876 shows as 88%.
            Text("Confidence ${(r.confidence * 100).roundToInt()}%", color = CS.muted, fontSize = 13.sp)
        }
    }
    AppCard {
        SectionLabel("Protein profile")
        Spacer(Modifier.height(10.dp))
        StatGrid(listOf(
            "Length" to "${r.length} aa",
            "Weight" to "${"%.1f".format(Locale.US, r.mwKda)} kDa",
            "GRAVY" to "%.2f".format(Locale.US, r.gravy),
            "Net charge" to "${r.netCharge}",
            "Membrane stretches" to "${r.tmSegments}",
        ))
    }
    AppCard {
        SectionLabel("Hydrophobicity map")
        Text("First ${r.hydro.size} residues", color = CS.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        HeatStrip(r.hydro)
    }
    AppCard {
        SectionLabel("Top amino acids")
        Spacer(Modifier.height(6.dp))
        // Bar fill is the share over 20%, so 20% fills the bar and 10% gives 0.5; shares above 20%
        // give a fraction over 1.
        for (c in r.composition) BarRow("${c.aa}  ${c.name}", (c.pct / 20.0).toFloat(), "${c.pct}%")
    }
    AppCard {
        SectionLabel("What drove this score")
        Spacer(Modifier.height(8.dp))
        for (f in r.importance) {
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(f.feature, color = CS.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text("leans ${f.leans}", color = CS.muted, fontSize = 11.sp)
                }
                Text("%.3f".format(Locale.US, f.contribution), color = CS.moss, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(r.disclaimer, color = CS.muted, fontSize = 11.sp)
    }
}

// Display name of the picked document, falling back to a default file name.
internal fun fileName(ctx: Context, uri: Uri): String {
    val cr = ctx.contentResolver
    // The query can return null; use closes the cursor even on the early return.
    cr.query(uri, null, null, null, null)?.use { c ->
        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // The cursor must be moved to its first row before reading; a missing column (-1), an
        // empty cursor or a null name all fall through to the default.
        if (i >= 0 && c.moveToFirst()) c.getString(i)?.let { return it }
    }
    return "upload.fasta"
}

// Profile screen: account card with logout, server address card and about card.
@Composable
fun ProfileScreen(
    server: String, userName: String, userEmail: String,
    onServer: (String) -> Unit, onLogout: () -> Unit,
) {
    // Seeded from server only on first composition. remember has no key, so a later change to
    // server does not overwrite what the user has typed.
    var text by remember { mutableStateOf(server) }
    // Drives the button label. Any edit in the field clears it, so the label reads "Save address"
    // again until the next save.
    val savedState = remember { mutableStateOf(false) }

    ScreenTitle("Profile", "Account, server and about")

    // Account card
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(56.dp).clip(CircleShape).background(CS.hero),
                contentAlignment = Alignment.Center) {
                // First letter of the user name, or "?" when it is blank
                Text(userName.trim().take(1).uppercase().ifEmpty { "?" },
                     color = CS.lime, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(userName, color = CS.ink, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(userEmail, color = CS.muted, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        GhostButton("Log out", onLogout, Modifier.fillMaxWidth(), tone = CS.rose)
    }

    // Server address card
    AppCard {
        SectionLabel("Server")
        Text("The Laravel server this app talks to.",
            color = CS.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(value = text, onValueChange = { text = it; savedState.value = false },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            shape = RoundedCornerShape(14.dp), colors = fieldColors())
        Spacer(Modifier.height(10.dp))
        // Only the trimmed text reaches onServer, while the field keeps what was typed; for
        // example " host " is passed as "host". A repeated save with no edit calls onServer again.
        PrimaryButton(if (savedState.value) "Saved" else "Save address",
            { onServer(text.trim()); savedState.value = true })
    }

    // About
    AppCard {
        Text("About", color = CS.ink, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Text("ObmeRix — Android client for the ObmeRix Laravel service. Log shots, sync to the backend, and track protection.",
            color = CS.muted, fontSize = 13.sp)
    }
    Spacer(Modifier.height(12.dp))
}
