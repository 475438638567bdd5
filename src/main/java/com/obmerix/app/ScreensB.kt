/*
 * Builds the Compose screens for scanning one amino acid sequence, uploading a file of many,
 * browsing and deleting saved predictions, and editing the profile's server address. Each screen
 * keeps its own busy, stage and error values in remembered state. It hands that state to suspend
 * helpers launched on the screen's coroutine scope, which make the network call on Dispatchers.IO
 * and write progress, errors and results back. Each helper written here calls onExpired on an
 * ApiException with code 401. Other failures show the exception's message or a fixed
 * unreachable-server text. Results leave through callbacks such as onResult and onOpen, so the
 * caller owns them and passes them back in.
 */
package com.obmerix.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preset sequence that the Load sample button writes into the input; it goes through the same
 * cleaning and validation as pasted text.
 */
private const val SAMPLE =
    "MASSMLSSATMVASPAQATMVAPFNGLKSSAAFPATRKANNDITSITSNGGRVNCMQVWPPIGKKKFETLSYLPPLTT"

/**
 * The sequence text and the last result are hoisted to the caller through input/onInput and
 * result/onResult. Busy, stage and error are local and start fresh each time this composable
 * enters composition.
 */
@Composable
fun ScanScreen(server: String, token: String, input: String, onInput: (String) -> Unit, result: PredictResult?, onResult: (PredictResult) -> Unit, onExpired: () -> Unit) {
    // cleaned is recomputed only when input changes. hint stays null for empty input, so an empty
    // box shows no warning; otherwise it holds Seq.validate's message, or null when the sequence
    // passes.
    val scope = rememberCoroutineScope(); val busy = remember { mutableStateOf(false) }; val stage = remember { mutableIntStateOf(0) }; val error = remember { mutableStateOf<String?>(null) }; val cleaned = remember(input) { Seq.clean(input) }; val hint = if (cleaned.isEmpty()) null else Seq.validate(cleaned)
    ScreenTitle("Scan", "One protein at a time, with the evidence")
    // The stage index moves through the four labels as runScan reports progress; the residue count
    // and cleaned sequence are passed as extra dialog arguments.
    LoaderDialog(busy.value, "Analyzing protein", listOf("Validating amino acid sequence", "Sending to server", "Running the model on server", "Preparing results"), stage.intValue, "${cleaned.length} residues", cleaned,)
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Sequence")
            Spacer(Modifier.weight(1f))
            // Three cases for the pill: paper with muted text when nothing is entered, leaf when
            // validation passes (hint null), amber when it reports a problem.
            val pillColor = if (cleaned.isEmpty()) CS.paper else if (hint == null) CS.leaf else CS.amber; val pillTextColor = if (cleaned.isEmpty()) CS.muted else Color.White
            Pill("${cleaned.length} aa", pillColor, pillTextColor)
        }
        Spacer(Modifier.height(10.dp))
        // Any edit clears the last submit error, while the live hint below is recomputed from the
        // new input.
        OutlinedTextField(value = input, onValueChange = { onInput(it); error.value = null }, modifier = Modifier
            .fillMaxWidth()
            .height(160.dp), textStyle = TextStyle(color = CS.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace), placeholder = { Text("Paste an amino acid sequence", color = CS.muted, fontSize = 13.sp, fontFamily = FontFamily.Monospace,) }, shape = RoundedCornerShape(16.dp), colors = fieldColors(),)
        hint?.let { m -> Text(m, modifier = Modifier.padding(top = 6.dp), color = CS.amber, fontSize = 12.sp,) }
        error.value?.let { m -> Text(m, modifier = Modifier.padding(top = 6.dp), color = CS.rose, fontSize = 13.sp,) }
        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top, ) {
            TextButton(onClick = { onInput(SAMPLE); error.value = null }) { Text("Load sample", color = CS.leaf, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, ) }
            TextButton(onClick = { onInput(""); error.value = null }) { Text("Clear", color = CS.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, ) }
        }
        Spacer(Modifier.height(6.dp))
        PrimaryButton("Analyze", {
            // Validation runs again on tap because hint is null for empty input, so an empty
            // sequence still reaches this check; only a null problem starts the job. busy and
            // stage 1 are set before launching so the loader opens at once.
            val problem = Seq.validate(cleaned); if (problem != null) error.value = problem else {
                error.value = null; stage.intValue = 1; busy.value = true; scope.launch {
                    runScan(onResult, onExpired, server, token, cleaned, stage, error, busy)
                }
            }
        }, loading = busy.value)
    }
    // The last result stays under the card until the caller replaces it through onResult.
    if (result != null) ResultSection(result)
    Spacer(Modifier.height(12.dp))
}

/**
 * Lets the user pick one file and hands it to uploadPicked along with this screen's state objects,
 * then shows the returned BatchResult as three counters and one row per protein.
 */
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
    val busyState = remember { mutableStateOf(false) }
    val stageState = remember { mutableIntStateOf(0) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // The delegated vars read and write the same state objects that are passed whole to
    // uploadPicked, so writes from either side reach this screen.
    var busy by busyState
    var stage by stageState
    var error by errorState

    // GetContent yields null when the picker is dismissed, and that case leaves all state
    // untouched.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clear any earlier error and restart the stage counter (1-based: 1 while the file is
        // read) before the job starts. Setting busy also turns off the upload tap, so a second
        // pick can't start while this one runs.
        error = null; stage = 1; busy = true
        // The state holders themselves, not their current values, go to uploadPicked, so it can
        // still update stage, error and busy after this lambda returns.
        scope.launch {
            uploadPicked(ctx, uri, onResult, onExpired, errorState, server, token, stageState, busyState)
        }
    }

    ScreenTitle("Batch", "Score many proteins from one file")

    // busy alone opens and closes the dialog; stage picks which of the four labels is current.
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
                // The badge shows a spinner for as long as busy is true, which matches the
                // disabled tap on the surrounding box.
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

    if (batch != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three counters come straight from the BatchResult fields; nothing is tallied
            // from rows here.
            StatTile("Total", "${batch.total}", Modifier.weight(1f))
            StatTile("Likely", "${batch.likely}", Modifier.weight(1f))
            StatTile("Skipped", "${batch.skipped}", Modifier.weight(1f))
        }
        AppCard {
            // A 1 dp divider is drawn before every row except the first, so n rows get n-1 lines.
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
                    // A null score marks a row without a score and shows a Skipped pill. Scored
                    // rows show two decimals with Locale.US, so 0.8734 becomes 0.87 with a dot
                    // whatever the device locale.
                    if (row.score != null) {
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
 * Converts an ISO-8601 timestamp with an offset to the device's time zone and formats it as day,
 * short month, hour and minute. Any parse or format failure returns the input text unchanged, so a
 * malformed value still shows.
 */
private fun prettyTime(iso: String): String {
    return try {
        val dt = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        dt.format(DateTimeFormatter.ofPattern("dd MMM, HH:mm", Locale.US))
    } catch (e: Exception) {
        iso
    }
}

/**
 * Lists saved predictions and offers open, delete and clear-all. Every change goes through the
 * reload counter, which re-runs the fetch rather than editing the list locally.
 */
@Composable
fun HistoryScreen(server: String, token: String, onOpen: (PredictResult) -> Unit, onExpired: () -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<HistoryEntry>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val confirmClear = remember { mutableStateOf(false) }

    // Keyed on the reload counter, so it runs once on entry and again each time historyAct bumps
    // it, cancelling any run still in progress. A success clears the error; a failure leaves the
    // previous list in place.
    LaunchedEffect(reload.intValue) {
        try {
            // Api.listHistory is a blocking call, so it runs on the IO dispatcher, and the list is
            // written to state after returning to the effect's context.
            val list = withContext(Dispatchers.IO) { Api.listHistory(server, token) }
            items.value = list
            err.value = null
        } catch (e: ApiException) {
            if (e.code == 401) onExpired() else err.value = e.message
        } catch (e: Exception) {
            err.value = "Could not reach the server."
        }
    }

    ScreenTitle("History", "Saved to your account, safe after you close the app")
    err.value?.let { Text(it, color = CS.rose, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp)) }

    val listValue = items.value
    // The spinner shows only while nothing has loaded and no error is set; if the first load
    // fails, items stays null and only the error text shows.
    if (listValue == null && err.value == null) {
        AppCard { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp)) }
    } else if (listValue != null && listValue.isEmpty()) {
        AppCard { Text("No predictions yet. Analyse an enzyme first.", color = CS.muted, fontSize = 13.sp) }
    } else if (listValue != null) {
        // Reaching this branch means the list is non-empty, so the clear-all button below only
        // appears when there is something to clear.
        listValue.forEach { h ->
            val tone = toneFor(h.code)
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(50.dp).clip(CircleShape).background(tone.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
                        // The score is shown as a rounded percentage: 0.876 becomes 88.
                        Text("${(h.score * 100).roundToInt()}", color = tone, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(h.label, color = CS.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(prettyTime(h.createdAt) + "  |  " + h.length + " aa", color = CS.muted, fontSize = 12.sp)
                    }
                    IconButton(onClick = {
                        // Load the saved entry's full prediction and show it on the result screen.
                        scope.launch { openHistoryEntry(onOpen, onExpired, server, token, h, err) }
                    }) { Icon(Icons.Filled.Search, contentDescription = "Open", tint = CS.indigo) }
                    // A delete bumps reload only on success, which refetches the list; on failure
                    // the row stays and the error text is set.
                    IconButton(onClick = {
                        historyAct(scope, onExpired, reload, err) { Api.deleteHistory(server, token, h.id) }
                    }) { Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = CS.muted) }
                }
            }
        }
        GhostButton(
            label = "Clear all history",
            onClick = { confirmClear.value = true },
            modifier = Modifier.padding(16.dp),
            tone = CS.rose
        )
    }

    // Clear-all needs a confirm tap. The dialog closes before the request is launched, and Cancel
    // or dismiss only hides it.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear.value = false
                    historyAct(scope, onExpired, reload, err) { Api.clearHistory(server, token) }
                }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("Cancel") } },
            title = { Text("Clear all history?") },
            text = { Text("This removes every saved prediction from your account. This cannot be undone.") },
        )
    }
    Spacer(Modifier.height(12.dp))
}

// State accessors for the history screen and the coroutine helper behind its actions.

private fun historyItems(state: MutableState<List<HistoryEntry>>): List<HistoryEntry> = state.value

private fun setHistoryItems(state: MutableState<List<HistoryEntry>>, list: List<HistoryEntry>) { state.value = list }

private fun historyError(state: MutableState<String?>): String? = state.value

internal fun setHistoryError(state: MutableState<String?>, s: String?) { state.value = s }

private fun historyReload(state: MutableIntState): Int = state.intValue

private fun setHistoryReload(state: MutableIntState, i: Int) { state.intValue = i }

private fun historyConfirmClear(state: MutableState<Boolean>): Boolean = state.value

private fun setHistoryConfirmClear(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/** Runs a history call on the IO dispatcher, then bumps the reload counter. */
private fun historyAct(
    scope: CoroutineScope,
    onExpired: () -> Unit,
    reload: MutableIntState,
    error: MutableState<String?>,
    block: () -> Unit,
) {
    // block is a plain blocking call, so it is wrapped in withContext(Dispatchers.IO). The reload
    // bump runs back on the scope's dispatcher and only when block returned without throwing.
    scope.launch {
        try {
            withContext(Dispatchers.IO) { block() }
            setHistoryReload(reload, historyReload(reload) + 1)          // triggers a reload
        } catch (e: ApiException) {
            if (e.code == 401) onExpired() else setHistoryError(error, e.message)
        } catch (e: Exception) {
            setHistoryError(error, "Could not reach the server.")
        }
    }
}

// Accessors for the state behind the profile screen's delegated text and saved properties.
private fun profileTextValue(textDelegate: MutableState<String>): String {
    return textDelegate.value
}

private fun setProfileTextValue(textDelegate: MutableState<String>, text: String) {
    textDelegate.value = text
}

private fun profileSavedValue(savedDelegate: MutableState<Boolean>): Boolean {
    return savedDelegate.value
}

private fun setProfileSavedValue(savedDelegate: MutableState<Boolean>, saved: Boolean) {
    savedDelegate.value = saved
}

/** Loads a saved prediction and passes it to onOpen. */
private suspend fun openHistoryEntry(
    onOpen: (PredictResult) -> Unit,
    onExpired: () -> Unit,
    server: String,
    token: String,
    entry: HistoryEntry,
    errorState: MutableState<String?>,
) {
    // Errors go into the history screen's error state, so a failed open shows above the list;
    // onOpen runs only after a successful fetch.
    try {
        val result = withContext(Dispatchers.IO) {
            Api.getHistoryItem(server, token, entry.id)
        }
        onOpen(result)
    } catch (e: ApiException) {
        if (e.code == 401) onExpired() else errorState.value = e.message
    } catch (e: Exception) {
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
    // Api.predict reports stage numbers through the callback while it runs. After it returns,
    // stage is set to 4 and held for 350 ms so the last step is visible before onResult.
    try {
        val r = withContext(Dispatchers.IO) {
            Api.predict(server, token, cleaned) { i -> stage.intValue = i }
        }
        stage.intValue = 4
        delay(350)
        onResult(r)
    } catch (e: ApiException) {
        // A 401 leaves errorState untouched and defers to onExpired; the finally block still
        // clears busy on every path, so the loader always closes.
        if (e.code == 401) onExpired() else errorState.value = e.message
    } catch (e: Exception) {
        errorState.value = "Could not reach the server."
    } finally {
        busy.value = false
    }
}

/**
 * Renders one PredictResult as five cards: score gauge and label, profile stats, hydrophobicity
 * strip, amino acid bars, and feature contributions with the disclaimer. The tone from
 * toneFor(r.code) is shared by the gauge and the label pill.
 */
@Composable
fun ResultSection(r: PredictResult) {
    val col = toneFor(r.code)
    AppCard {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            ScoreGauge(r.score.toFloat(), col, "%.2f".format(Locale.US, r.score), "ObmeRix score")
            Spacer(Modifier.height(6.dp))
            Pill(r.label, col)
            Spacer(Modifier.height(8.dp))
            // Confidence is a fraction shown as a rounded percentage: 0.934 gives 93%.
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
        // The caption takes its count from hydro's size, so it always matches the number of values
        // drawn in the strip.
        Text("First ${r.hydro.size} residues", color = CS.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        HeatStrip(r.hydro)
    }
    AppCard {
        SectionLabel("Top amino acids")
        Spacer(Modifier.height(6.dp))
        // The bar fill is pct divided by 20, so 20% fills the bar and 5% gives 0.25.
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
                // Contributions show three decimals with Locale.US, so the decimal separator is
                // always a dot.
                Text("%.3f".format(Locale.US, f.contribution), color = CS.moss, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(r.disclaimer, color = CS.muted, fontSize = 11.sp)
    }
}

// Display name of the picked document, falling back to a default file name.
internal fun fileName(ctx: Context, uri: Uri): String {
    // Reads OpenableColumns.DISPLAY_NAME through the content resolver; use closes the cursor on
    // every exit, including the early return below.
    val cr = ctx.contentResolver
    cr.query(uri, null, null, null, null)?.use { c ->
        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // The return inside let leaves fileName directly. The default name is used when the query
        // gives null, the column is missing (index -1), the cursor is empty, or the stored name is
        // null.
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
    // remember has no key, so text starts from server and ignores later changes to that parameter
    // while this screen stays composed.
    var text by remember { mutableStateOf(server) }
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
        // Any edit marks the address as unsaved, so the button label falls back to Save address.
        OutlinedTextField(value = text, onValueChange = { text = it; savedState.value = false },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            shape = RoundedCornerShape(14.dp), colors = fieldColors())
        Spacer(Modifier.height(10.dp))
        // onServer receives the trimmed text while the field keeps what was typed; the label reads
        // Saved until the next edit.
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
