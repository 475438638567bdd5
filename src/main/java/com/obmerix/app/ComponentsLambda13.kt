package com.obmerix.app

import androidx.compose.runtime.Composer

// Recomposition callback that forwards its captured arguments to the composable.
class ComponentsLambda13(
    val flag: Boolean,
    val title: String,
    val items: List<*>,
    val index: Int,
    val label: String,
    val detail: String,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Arguments must follow the target's parameter order exactly, with captured masks before
     * composer and changedFlags.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return `$r8$lambda$fCtWEKvCsFNO928znFfgYnaB0tk`(flag, title, items, index, label, detail, changed, defaults, composer, changedFlags)
    }
}
