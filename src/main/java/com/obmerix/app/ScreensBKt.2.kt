package com.obmerix.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun ResultSection(r: PredictResult) {
    // The same tone colours both the gauge and the pill.
    val col = toneFor(r.code)
    AppCard {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Locale.US keeps a dot separator on every device, so 0.734 shows as "0.73", never
            // "0,73".
            ScoreGauge((r.score).toFloat(), col, "%.2f".format(Locale.US, r.score), "ObmeRix score")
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
private fun fileName(ctx: Context, uri: Uri): String {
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
