package com.obmerix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// White rounded card used by every screen section.
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(22.dp)).background(CS.card).padding(18.dp),
        content = content
    )
}

/** Full-width filled button; while loading it is disabled and shows a spinner instead of the text. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, loading: Boolean = false, light: Boolean = false) {
    val bg = if (light) CS.lime else CS.forest
    val fg = if (light) CS.ink else Color.White
    Button(
        onClick = onClick, enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bg, contentColor = fg,
            disabledContainerColor = bg.copy(alpha = 0.7f), disabledContentColor = fg
        )
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = fg, strokeWidth = 2.dp)
        else Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

// Outlined button whose border and text take the tone colour.
@Composable
fun GhostButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, tone: Color = CS.ink) {
    OutlinedButton(
        onClick = onClick, modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, tone.copy(alpha = 0.5f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = tone)
    ) { Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun Pill(text: String, color: Color, textColor: Color = Color.White) {
    Text(
        text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color).padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

@Composable
fun SectionLabel(text: String) {
    Text(text, color = CS.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
}

// Screen heading, laid out like the Home greeting.
@Composable
fun ScreenTitle(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 26.dp, bottom = 6.dp)) {
        Text(title, color = CS.ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text(subtitle, color = CS.muted, fontSize = 13.sp)
    }
}

/**
 * Blocking progress dialog. stageIndex is 1-based: stages before it are done, the one at it is
 * running, later ones are pending. Nothing is shown while inactive.
 */
@Composable
fun LoaderDialog(active: Boolean, title: String, stages: List<String>, stageIndex: Int, label: String = "", detail: String = "") {
    if (!active) return
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(CS.card).padding(22.dp)) {
            Text(title, color = CS.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            if (label.isNotEmpty()) Text(label, color = CS.muted, fontSize = 12.sp)
            if (detail.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    detail, color = CS.moss, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CS.paper).padding(10.dp)
                )
            }
            Spacer(Modifier.height(12.dp))
            stages.forEachIndexed { i, s ->
                val n = i + 1
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                        when {
                            n < stageIndex -> Icon(Icons.Filled.CheckCircle, null, tint = CS.leaf, modifier = Modifier.size(20.dp))
                            n == stageIndex -> CircularProgressIndicator(Modifier.size(16.dp), color = CS.forest, strokeWidth = 2.dp)
                            else -> Box(Modifier.size(10.dp).clip(CircleShape).background(CS.line))
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        s, color = if (n > stageIndex) CS.muted else CS.ink, fontSize = 14.sp,
                        fontWeight = if (n == stageIndex) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

// Label/value pairs as tiles, two per row.
@Composable
fun StatGrid(items: List<Pair<String, String>>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (row in items.chunked(2)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((label, value) in row) StatTile(label, value, Modifier.weight(1f))
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    Column(modifier.clip(shape).background(CS.card).border(1.dp, CS.line, shape).padding(14.dp)) {
        Text(value, color = CS.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Text(label, color = CS.muted, fontSize = 12.sp)
    }
}

private fun heatColor(c: String) = when (c) { "high" -> CS.amber; "mid" -> CS.mist; else -> CS.indigo }

// One cell per residue, 20 to a row, coloured by hydrophobicity class, with a legend below.
@Composable
fun HeatStrip(classes: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        for (row in classes.chunked(20)) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                for (c in row) Box(Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).background(heatColor(c)))
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            for (c in listOf("high", "mid", "low")) {
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(heatColor(c)))
                Text(c, color = CS.muted, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, end = 12.dp))
            }
        }
    }
}

@Composable
fun BarRow(label: String, fraction: Float, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = CS.ink, fontSize = 13.sp, maxLines = 1, modifier = Modifier.width(110.dp))
        Box(Modifier.weight(1f).padding(horizontal = 8.dp)) { Bar(fraction, CS.leaf, CS.paper) }
        Text(value, color = CS.muted, fontSize = 12.sp, textAlign = TextAlign.End, modifier = Modifier.width(48.dp))
    }
}

// Horizontal bar; a fraction over 1 just fills it.
@Composable
private fun Bar(fraction: Float, foreground: Color, background: Color) {
    Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(background)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(foreground))
    }
}

// 270° arc gauge: grey track, then score * 270° in the given colour, text in the middle.
@Composable
fun ScoreGauge(score: Float, color: Color, valueText: String, caption: String) {
    Box(Modifier.size(170.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize().padding(10.dp)) {
            val stroke = Stroke(14.dp.toPx(), cap = StrokeCap.Round)
            drawArc(CS.line, 135f, 270f, false, style = stroke)
            drawArc(color, 135f, 270f * score.coerceIn(0f, 1f), false, style = stroke)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(valueText, color = CS.ink, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
            Text(caption, color = CS.muted, fontSize = 12.sp)
        }
    }
}

// Brand mark: a solid lime leaf (two opposite corners fully rounded).
@Composable
fun LeafMark(size: Dp) {
    Box(Modifier.size(size).clip(RoundedCornerShape(topStart = size / 2, bottomEnd = size / 2)).background(CS.lime))
}

// Bottom bar over all tabs; each item shows its icon and label, the current one highlighted.
@Composable
fun FloatingNav(current: Tab, onSelect: (Tab) -> Unit) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(28.dp)).background(CS.ink).padding(6.dp)
    ) {
        for (t in Tab.entries) {
            val sel = t == current
            val fg = if (sel) CS.ink else CS.mist
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).background(if (sel) CS.lime else Color.Transparent)
                    .selectable(selected = sel, role = Role.Tab) { onSelect(t) }.padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(t.icon, contentDescription = null, tint = fg, modifier = Modifier.size(22.dp))
                Text(t.label, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = CS.moss, unfocusedBorderColor = CS.line,
    focusedLabelColor = CS.moss, unfocusedLabelColor = CS.muted,
    focusedTextColor = CS.ink, unfocusedTextColor = CS.ink, cursorColor = CS.moss,
    focusedContainerColor = CS.card, unfocusedContainerColor = CS.card,
)

// Colour for a server result code ("likely", "possible", "unlikely"); anything else is muted.
fun toneFor(code: String): Color = when (code.lowercase()) {
    "likely" -> CS.leaf
    "possible" -> CS.amber
    "unlikely" -> CS.rose
    else -> CS.muted
}

// Dashed rounded outline (20.dp corners), drawn over the content so a later background can't hide it.
fun Modifier.dashedBorder(color: Color): Modifier = drawWithContent {
    drawContent()
    val w = 2.dp.toPx()
    drawRoundRect(
        color, cornerRadius = CornerRadius(20.dp.toPx()),
        style = Stroke(w, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 6.dp.toPx())))
    )
}
