/*
 * Defines a shared palette of fixed ARGB Compose colors plus one gradient brush, held as singleton
 * properties so every screen reads the same values by name.
 */
package com.obmerix.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object CS {
    val ink = Color(0xFF0B2B20)
    val forest = Color(0xFF0F4D38)
    val moss = Color(0xFF1F7A56)
    val lime = Color(0xFFB6F36B)
    val leaf = Color(0xFF2FBF71)
    val paper = Color(0xFFF4F7F1)
    val card = Color(0xFFFFFFFF)
    val line = Color(0xFFE0E7DC)
    val muted = Color(0xFF5C6B62)
    val amber = Color(0xFFE9A21B)
    val rose = Color(0xFFDD4B50)
    val mist = Color(0xFFA8C4B6)
    val indigo = Color(0xFF3F51B5)
    /**
     * The gradient blends two colors not otherwise named here, using linearGradient's default
     * start and end offsets, so it spans the whole drawn area.
     */
    val hero = Brush.linearGradient(listOf(Color(0xFF0A3526), Color(0xFF15704E)))
}
