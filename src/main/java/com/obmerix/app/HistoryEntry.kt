package com.obmerix.app

/** A past prediction. */
data class HistoryEntry(
    val id: Long,
    val length: Int,
    val score: Double,
    val code: String,
    val label: String,
    val createdAt: String,
)
