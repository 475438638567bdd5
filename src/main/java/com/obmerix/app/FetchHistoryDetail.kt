/*
 * Loads one history entry's full result from Api.getHistoryItem, using the entry's id.
 */
package com.obmerix.app

private suspend fun fetchHistoryDetail(server: String, token: String, h: HistoryEntry): PredictResult =
    Api.getHistoryItem(server, token, h.id)
