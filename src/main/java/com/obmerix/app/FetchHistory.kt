/*
 * Returns the history entries for a server and token by delegating to Api.listHistory.
 */
package com.obmerix.app

private suspend fun fetchHistory(server: String, token: String): List<HistoryEntry> =
    Api.listHistory(server, token)
