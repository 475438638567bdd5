package com.obmerix.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Loads a saved prediction and passes it to onOpen. */
private suspend fun openHistoryEntry(
    onOpen: (PredictResult) -> Unit,
    onExpired: () -> Unit,
    server: String,
    token: String,
    entry: HistoryEntry,
    errorState: MutableState<String?>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            Api.getHistory(server, token, entry.id).toPredictResult()
        }
        onOpen(result)
    } catch (e: ApiException) {
        // A 401 means the token was rejected, so the session ends through onExpired. Any other
        // ApiException shows its message. This catch must stay ahead of the generic one.
        if (e.code == 401) onExpired() else errorState.value = e.message
    } catch (e: Exception) {
        // Failures other than ApiException, such as network errors, get one fixed message.
        errorState.value = "Could not reach the server."
    }
}

/**
 * Runs the prediction while reporting its progress stages, then passes the
 * result to onResult. busy is cleared however it ends.
 */
private suspend fun runScan(
    onResult: (PredictResult) -> Unit,
    onExpired: () -> Unit,
    server: String,
    token: String,
    cleaned: String,
    stage: MutableIntState,
    errorState: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = withContext(Dispatchers.IO) {
            Api.predict(server, token, cleaned) { i -> stage.intValue = i }
        }
        // Stage 4 is set only after predict returns. The 350 ms pause lets it be seen before
        // onResult runs.
        stage.intValue = 4
        delay(350)
        onResult(r)
    } catch (e: ApiException) {
        if (e.code == 401) onExpired() else errorState.value = e.message
    } catch (e: Exception) {
        errorState.value = "Could not reach the server."
    } finally {
        // Runs on success, on error and on coroutine cancellation.
        busy.value = false
    }
}
