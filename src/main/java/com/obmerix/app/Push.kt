package com.obmerix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Push notifications: the channel, showing a message, and this device's registration with the
 * server. The device token is the one ObmeRixMessagingService stores as "fcm_token".
 */
object Push {
    private const val CHANNEL = "obmerix"

    fun ensureChannel(context: Context) {
        // Channels exist from API 26; creating one that exists only updates it.
        if (Build.VERSION.SDK_INT >= 26) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    fun show(context: Context, title: String, body: String) {
        // The service can run before MainActivity has made the channel.
        ensureChannel(context)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(System.currentTimeMillis().toInt(), n)
    }

    /** Registers this device's push token for the session; nothing to do before a token exists. */
    suspend fun sync(context: Context, server: String, token: String) {
        val push = pushToken(context) ?: return
        withContext(Dispatchers.IO) { Api.registerDevice(server, token, push) }
    }

    /** Drops this device's push token from the session's account. */
    suspend fun unregister(context: Context, server: String, token: String) {
        val push = pushToken(context) ?: return
        withContext(Dispatchers.IO) { Api.unregisterDevice(server, token, push) }
    }

    private fun pushToken(context: Context): String? =
        context.getSharedPreferences("obmerix", Context.MODE_PRIVATE).getString("fcm_token", null)
}
