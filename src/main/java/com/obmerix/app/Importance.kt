/*
 * Pairs a named feature with a numeric contribution and a leans label.
 */
package com.obmerix.app

data class Importance(
    val feature: String, val contribution: Double,
    val leans: String,
)
