package com.obmerix.app

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Launch, Entry, Home, Profile and log out, driven through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val prefs get() = rule.activity.getSharedPreferences("obmerix", 0)

    @Test fun launchShowsEntryMakesChannelAndAsksForNotifications() {
        for (t in listOf("Server address", "Access token", "Connect")) rule.waitForText(t)
        assertNotNull(rule.activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("obmerix"))
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked)
    }

    @Test fun connectStoresTheSessionAndOpensHome() {
        val s = TestServer.session("Ada Lovelace")
        rule.connect(s.token)
        rule.waitForText("Server connected")
        assertEquals(s.token, prefs.getString("token", null))
        assertEquals(TestServer.url, prefs.getString("server", null))
    }

    @Test fun connectShowsTheServersMessageOrThatItIsUnreachable() {
        rule.connect("not-a-token")
        rule.waitForText("Invalid or expired access token.")
        rule.connect("x", server = "http://127.0.0.1:1")
        rule.waitForText("Cannot reach server")
        assertEquals(null, prefs.getString("token", null))
    }

    @Test fun profileShowsAccountAndSavesTrimmedAddressThatHomeChecks() {
        val email = TestServer.newEmail()
        rule.signInWithGoogle("grace hopper", email)
        rule.tab("Profile")
        rule.waitForText(email)
        rule.waitForText("grace hopper")
        rule.waitForText("G")
        rule.type(0, "  http://127.0.0.1:1  ")
        rule.tap("Save address")
        rule.waitForText("Saved")
        assertEquals("http://127.0.0.1:1", prefs.getString("server", null))
        rule.tab("Home")
        rule.waitForText("Server not reachable")
    }

    @Test fun signingInSyncsThePushTokenAndLogOutDropsItAndReturnsToEntry() {
        val email = TestServer.newEmail()
        val s = TestServer.session(email = email)
        prefs.edit().putString("fcm_token", "device-1").commit()
        rule.connect(s.token)
        rule.waitUntil(10_000) { "device-1" in TestServer.devices(s.token) }
        rule.tab("Profile")
        rule.tap("Log out")
        rule.waitForText("Connect")
        assertEquals(null, prefs.getString("token", null))
        assertFalse("device-1" in TestServer.devices(TestServer.session(email = email).token))
    }
}
