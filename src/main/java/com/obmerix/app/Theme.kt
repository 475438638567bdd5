package com.obmerix.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Entry screen colours: dark title text, muted labels and the Connect button.
val Slate900 = Color(0xFF0F172A)
val Slate500 = Color(0xFF64748B)
val Teal = Color(0xFF0F766E)

@Composable
fun ObmeRixTheme(content: @Composable () -> Unit) {
    val scheme = lightColorScheme(
        primary = CS.forest, onPrimary = Color.White,
        secondary = CS.moss, onSecondary = Color.White,
        tertiary = CS.lime, onTertiary = CS.ink,
        background = CS.paper, onBackground = CS.ink,
        surface = CS.card, onSurface = CS.ink,
        surfaceVariant = CS.paper, onSurfaceVariant = CS.muted,
        outline = CS.line, error = CS.rose,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
