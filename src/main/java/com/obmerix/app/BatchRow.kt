/*
 * Holds one row's id, integer length, nullable Double score and call text.
 */
package com.obmerix.app

data class BatchRow(val id: String, val length: Int, val score: Double?, val call: String)
