package com.obmerix.app

import androidx.compose.runtime.Composer

/**
 * Captures the batch screen arguments so Compose can later call them with just a composer and
 * change bits.
 */
internal class BatchScreenContentLambda(
    private val server: String,
    private val token: String,
    private val name: String,
    private val onResult: (BatchResult) -> Unit,
    private val onExpired: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedBits: Int) {
        batchScreenContent(
            server,
            token,
            name,
            onResult,
            onExpired,
            changed,
            composer,
            changedBits
        )
    }
}
