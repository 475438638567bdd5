package com.obmerix.app

import androidx.compose.runtime.MutableState

// Accessors for the state behind the profile screen's delegated text and saved properties.
private fun profileTextValue(textDelegate: MutableState<String>): String {
    // Reading during composition subscribes the caller to later changes.
    return textDelegate.value
}

/**
 * Writing value notifies Compose, so composables that read this state recompose.
 */
private fun setProfileTextValue(textDelegate: MutableState<String>, text: String) {
    textDelegate.value = text
}

private fun profileSavedValue(savedDelegate: MutableState<Boolean>): Boolean {
    return savedDelegate.value
}

private fun setProfileSavedValue(savedDelegate: MutableState<Boolean>, saved: Boolean) {
    savedDelegate.value = saved
}
