/*
 * Bundles one prediction's name, score, label and confidence with derived figures, composition,
 * hydro strings, Importance entries and disclaimer.
 */
package com.obmerix.app

data class PredictResult(
    val name: String, val length: Int, val score: Double, val code: String,
    val label: String, val confidence: Double, val mwKda: Double, val gravy: Double,
    val netCharge: Int, val tmSegments: Int,
    val composition: List<Composition>, val hydro: List<String>,
    val importance: List<Importance>, val disclaimer: String,
)
