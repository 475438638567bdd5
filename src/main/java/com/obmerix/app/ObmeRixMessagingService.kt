package com.obmerix.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Firebase push: shows backend notifications on the device.
class ObmeRixMessagingService : FirebaseMessagingService() {

    // Token refresh -> store it and re-register with the server if a session is already stored.
    override fun onNewToken(token: String) {
        val prefs = getSharedPreferences("obmerix", MODE_PRIVATE)
        val server = prefs.getString("server", "") ?: ""
        val tok = prefs.getString("token", "") ?: ""
        // The push token is stored even when no session exists yet.
        prefs.edit().putString("fcm_token", token).apply()
        // Registers only when both a server and a token are stored.
        if (server.isNotBlank() && tok.isNotBlank()) {
            Thread {
                try {
                    // Any failure is dropped; nothing retries here.
                    Api.registerDevice(server, tok, token)
                } catch (e: Exception) {
                }
            }.start()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"]
            ?: getString(R.string.app_name)
        // A message with no body in either place is not shown.
        val body = message.notification?.body
            ?: message.data["body"]
            ?: return
        Push.show(this, title, body)
    }
}
