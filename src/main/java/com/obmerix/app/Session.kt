/*
 * Pairs a token string with its User; both are fixed vals.
 */
package com.obmerix.app

data class Session(val token: String, val user: User)
