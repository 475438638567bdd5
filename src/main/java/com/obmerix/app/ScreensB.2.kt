package com.obmerix.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun BatchScreen(
    server: String,
    token: String,
    batch: BatchResult?,
    onResult: (BatchResult) -> Unit,
    onExpired: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var stage by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clear any earlier error and restart the stage counter before the job starts. Setting
        // busy also turns off the upload tap, so a second pick can't start while this one runs.
        error = null; stage = 0; busy = true
        scope.launch {
            try {
                val name = displayName(ctx, uri)
                val bytes = readBytes(ctx, uri)
                // Stage values index into the loader's stage labels: 0 while reading, 1 while
                // uploading, 2 once the server has replied.
                stage = 1
                val result = uploadBatch(server, token, bytes, name)
                stage = 2
                onResult(result)
            } catch (e: SessionExpiredException) {
                onExpired()
            } catch (e: Exception) {
                // Some exceptions carry no message, so fall back to a fixed text.
                error = e.message ?: "Batch failed."
            } finally {
                // Runs on success, failure and expiry alike, so the loader and the disabled upload
                // box never stay stuck.
                busy = false
            }
        }
    }

    ScreenTitle("Batch", "Score many proteins from one file")

    LoaderDialog(
        active = busy,
        title = "Analyzing batch",
        stages = listOf("Reading file", "Uploading to server", "Scoring on server", "Building results table"),
        stageIndex = stage,
    )

    // Upload affordance
    Box(
        modifier = Modifier
            .fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .dashedBorder(CS.moss)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFFEAF6EE))
            .clickable(enabled = !busy) { launcher.launch("*/*") }
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(52.dp).clip(CircleShape).background(CS.forest), contentAlignment = Alignment.Center) {
                if (busy) CircularProgressIndicator(Modifier.size(24.dp), color = CS.lime, strokeWidth = 3.dp)
                else Icon(Icons.Filled.Add, null, tint = CS.lime)
            }
            Spacer(Modifier.height(12.dp))
            Text(if (busy) "Analyzing..." else "Tap to choose a file", color = CS.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("FASTA, TXT, or CSV with a 'sequence' column (optional 'id')",
                color = CS.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }

    error?.let { Text(it, color = CS.rose, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp)) }

    // The caller keeps the result through onResult, so the table only appears once it passes a
    // batch back.
    if (batch != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatTile("Total", "${batch.total}", Modifier.weight(1f))
            StatTile("Likely", "${batch.likely}", Modifier.weight(1f))
            StatTile("Skipped", "${batch.skipped}", Modifier.weight(1f))
        }
        AppCard {
            batch.rows.forEachIndexed { i, row ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(CS.line))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(row.id, color = CS.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text("${row.length} aa  |  ${row.call}", color = CS.muted, fontSize = 11.sp)
                    }
                    // A row with no score is shown as skipped rather than as a number.
                    if (row.score != null) {
                        // Locale.US keeps a dot as the decimal separator on every device, so a
                        // score of 0.876 always shows as "0.88".
                        Pill(String.format(Locale.US, "%.2f", row.score), toneFor(row.call))
                    } else {
                        Pill("Skipped", CS.rose)
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * Shows an ISO-8601 offset timestamp in the device's time zone as "dd MMM, HH:mm". If parsing
 * fails, the input string is returned unchanged.
 */
private fun prettyTime(iso: String): String {
    return try {
        val dt = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        dt.format(DateTimeFormatter.ofPattern("dd MMM, HH:mm", Locale.US))
    } catch (e: Exception) {
        iso
    }
}
