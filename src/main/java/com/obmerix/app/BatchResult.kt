/*
 * Bundles a list of BatchRow entries with three integer tallies: total, likely and skipped.
 */
package com.obmerix.app

data class BatchResult(val rows: List<BatchRow>, val total: Int, val likely: Int, val skipped: Int)
