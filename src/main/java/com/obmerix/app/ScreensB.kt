package com.obmerix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private const val SAMPLE =
    "MASSMLSSATMVASPAQATMVAPFNGLKSSAAFPATRKANNDITSITSNGGRVNCMQVWPPIGKKKFETLSYLPPLTT"

// ═══ SERIAL 02 / SCAN

@Composable
fun ScanScreen(server: String, token: String, input: String, onInput: (String) -> Unit, result: PredictResult?, onResult: (PredictResult) -> Unit, onExpired: () -> Unit) {
    // The cleaned sequence is recomputed only when the input changes, and the hint stays null
    // while it is empty so a blank field shows no warning.
    val scope = rememberCoroutineScope(); val busy = remember { mutableStateOf(false) }; val stage = remember { mutableIntStateOf(0) }; val error = remember { mutableStateOf(null as String?) }; val cleaned = remember(input) { Seq.clean(input) }; val hint = if (cleaned.isEmpty()) null else Seq.validate(cleaned)
    ScreenTitle("Scan", "One protein at a time, with the evidence")
    LoaderDialog(busy.value, "Analyzing protein", listOf("Validating amino acid sequence", "Sending to server", "Running the model on server", "Preparing results"), stage.intValue, "${cleaned.length} residues", cleaned,)
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Sequence")
            Spacer(Modifier.weight(1f))
            // The pill is neutral when empty, leaf when the sequence passes validation and amber
            // when validation reports a problem.
            val s = "${cleaned.length} aa"; val pillColor = if (cleaned.isEmpty()) CS.paper else if (hint == null) CS.leaf else CS.amber; val pillTextColor = if (cleaned.isEmpty()) CS.muted else Color.White
            Pill(s, pillColor, pillTextColor)
        }
        Spacer(Modifier.height(10.dp))
        // Any edit clears the previous error, since it described the old input.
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
            // Validation runs again here because the hint is suppressed for an empty field, so
            // pressing Analyze on an empty box still yields an error instead of a request.
            val problem = Seq.validate(cleaned); if (problem != null) error.value = problem else {
                // The stage and busy flags are set before launching so the loader opens at its
                // first step straight away rather than after the coroutine starts.
                error.value = null; stage.intValue = 1; busy.value = true; scope.launch {
                    ScanScreenCoroutine(onResult, onExpired, server, token, cleaned, stage, error, busy)
                }
            }
        }, loading = busy.value)
    }
    // Results appear below the card only once a result exists.
    if (result != null) ResultSection(result)
    Spacer(Modifier.height(12.dp))
}
