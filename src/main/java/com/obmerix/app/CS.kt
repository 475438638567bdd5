package com.obmerix.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Shared palette; each value is ARGB hex, where the leading 0xFF makes it fully opaque.
 */
object CS {
    val Ink = Color(0xFF0B2B20)
    val Forest = Color(0xFF0F4D38)
    val Moss = Color(0xFF1F7A56)
    val Lime = Color(0xFFB6F36B)
    val Leaf = Color(0xFF2FBF71)
    val Paper = Color(0xFFF4F7F1)
    val Card = Color(0xFFFFFFFF)
    val Line = Color(0xFFE0E7DC)
    val Muted = Color(0xFF5C6B62)
    val Amber = Color(0xFFE9A21B)
    val Rose = Color(0xFFDD4B50)
    val Mist = Color(0xFFA8C4B6)
    /**
     * Hero is a Brush, not a Color, so it paints gradient backgrounds.
     */
    val Hero = Brush.linearGradient(listOf(Color(0xFF0A3526), Color(0xFF15704E)))
}
