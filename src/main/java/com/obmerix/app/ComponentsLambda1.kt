package com.obmerix.app

import androidx.compose.runtime.Composer

// Recomposition callback that forwards its captured arguments to the composable.
class ComponentsLambda1(
    val fraction: Float,
    val foreground: Long,
    val background: Long,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Captured changed and defaults masks go first; changedFlags comes from the current
     * recomposition call.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return `$r8$lambda$57HYaSddKZjFAlqJ8uiPm9__x4M`(fraction, foreground, background, changed, defaults, composer, changedFlags)
    }
}
