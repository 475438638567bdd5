package com.obmerix.app

/** The signed-in account as the server knows it. */
data class User(val name: String, val email: String)
