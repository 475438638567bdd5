/*
 * Reads the file at uri off the main thread, uploads it with Api.batch and reports progress and
 * outcome through Compose state and callbacks. Upload stage numbers flow into stage, which is set
 * to 4 before onResult runs. A 401 calls onExpired, other failures set error, and busy is cleared
 * on every exit.
 */
package com.obmerix.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun uploadPicked(
    context: Context,
    uri: Uri,
    onResult: (BatchResult) -> Unit,
    onExpired: () -> Unit,
    error: MutableState<String?>,
    server: String,
    token: String,
    stage: MutableIntState,
    busy: MutableState<Boolean>,
) {
    try {
        val name = fileName(context, uri)
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
        // A null stream or zero bytes stops before uploading, and finally still clears busy.
        if (bytes == null || bytes.isEmpty()) {
            setError(error, "That file is empty or could not be read.")
            return
        }
        val r = withContext(Dispatchers.IO) {
            Api.batch(server, token, name, bytes) { s -> setStage(stage, s) }
        }
        // Show the final stage briefly before handing over the result
        setStage(stage, 4)
        delay(350)
        onResult(r)
    } catch (e: ApiException) {
        if (e.code == 401) {
            onExpired()
        } else {
            setError(error, e.message)
        }
    } catch (e: Exception) {
        // Any other failure, including one from fileName or the read, shows a generic message.
        setError(error, "Could not read that file.")
    } finally {
        setBusy(busy, false)
    }
}

private fun setError(state: MutableState<String?>, s: String?) { state.value = s }

private fun setStage(state: MutableIntState, i: Int) { state.intValue = i }

private fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
