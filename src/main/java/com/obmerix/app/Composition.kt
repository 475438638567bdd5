/*
 * Holds the aa and name strings alongside a Double pct value.
 */
package com.obmerix.app

data class Composition(val aa: String, val name: String, val pct: Double)
