package com.obmerix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** ObmeRixMessagingService, created by Robolectric's service controller. */
@RunWith(AndroidJUnit4::class)
class PushTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("obmerix", Context.MODE_PRIVATE)
    private val service = Robolectric.buildService(ObmeRixMessagingService::class.java).create().get()

    @Test fun aNewTokenIsStoredAndRegisteredForTheStoredSession() {
        val s = TestServer.session()
        prefs.edit().putString("server", TestServer.url).putString("token", s.token).commit()
        service.onNewToken("device-2")
        assertEquals("device-2", prefs.getString("fcm_token", null))
        val until = System.currentTimeMillis() + 10_000
        while ("device-2" !in TestServer.devices(s.token) && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue("device-2" in TestServer.devices(s.token))
    }

    @Test fun aMessageWithABodyShowsANotificationTitledAsSentOrWithTheAppName() {
        fun message(vararg data: Pair<String, String>) =
            RemoteMessage.Builder("app@fcm.example").apply { data.forEach { addData(it.first, it.second) } }.build()
        service.onMessageReceived(message("title" to "Batch ready", "body" to "12 proteins scored"))
        service.onMessageReceived(message("body" to "No title here"))
        service.onMessageReceived(message("title" to "No body"))
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val titles = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(setOf("Batch ready", "ObmeRix"), titles.toSet())
        assertEquals(2, titles.size)
    }
}
