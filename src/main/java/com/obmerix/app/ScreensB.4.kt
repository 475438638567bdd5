package com.obmerix.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State accessors for the history screen and the coroutine helper behind its actions.

private fun historyItems(state: MutableState<List<HistoryEntry>>): List<HistoryEntry> = state.value

private fun setHistoryItems(state: MutableState<List<HistoryEntry>>, list: List<HistoryEntry>) { state.value = list }

private fun historyError(state: MutableState<String?>): String? = state.value

internal fun setHistoryError(state: MutableState<String?>, s: String?) { state.value = s }

private fun historyReload(state: MutableIntState): Int = state.intValue

private fun setHistoryReload(state: MutableIntState, i: Int) { state.intValue = i }

private fun historyConfirmClear(state: MutableState<Boolean>): Boolean = state.value

private fun setHistoryConfirmClear(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/** Runs a history call on the IO dispatcher, then bumps the reload counter. */
private fun historyAct(
    scope: CoroutineScope,
    onExpired: () -> Unit,
    reload: MutableIntState,
    error: MutableState<String?>,
    block: () -> Unit,
) {
    scope.launch {
        try {
            // Blocking work stays off the caller's thread.
            withContext(Dispatchers.IO) { block() }
            // Runs only when block returns normally, back on the scope's context; a failed call
            // leaves the counter unchanged, so no reload happens.
            setHistoryReload(reload, historyReload(reload) + 1)          // triggers a reload
        } catch (e: ApiException) {
            // A 401 goes to onExpired and leaves the error text untouched; other API errors show
            // their own message.
            if (e.code == 401) onExpired() else setHistoryError(error, e.message)
        } catch (e: Exception) {
            setHistoryError(error, "Could not reach the server.")
        }
    }
}
