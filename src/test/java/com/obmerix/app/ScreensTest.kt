package com.obmerix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Scan, Batch, History and session expiry against the server replacement. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val protein = "MKTAYIAKQRQISFVKSHFSRQLEERLGLIEVQAPILSRVGDGTQDNLSGAEKAVQVKVKALPDAQFEVVHSLAKWKRQTLGQHDFSAGEGLYTHMKALRPDEDRLSPLHSVYVDQWDWERVMGDGERQFSTLKSTVEAIWAGIKATEAAVSEEFGLAPFLPDQIHFVHSQELLSRYPDLDAKGRERAIAKDLGAVFLVGIGGKLSDGHRHDVRAPDYDDWAVHHLLV"

    private fun start(): Session = TestServer.session().also { rule.connect(it.token); rule.waitForText("Server connected") }

    private fun count(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size

    @Test fun scanValidatesThenAnalyzesAndShowsTheResult() {
        start()
        rule.tap("Scan a sequence")
        rule.type(0, "MKTXZ")
        rule.tap("Analyze")
        rule.waitForText("These letters are not standard amino acids: X, Z.")
        rule.tap("Load sample")
        rule.tap("Analyze")
        for (t in listOf("ObmeRix score", "Confidence", "Protein profile", "kDa", "Hydrophobicity map", "Top amino acids", "What drove this score"))
            rule.waitForText(t)
    }

    @Test fun batchScoresAFileAndRefusesAnEmptyOne() {
        start()
        rule.tab("Batch")
        pick(">good\n$protein\n>bad\nMKV\n")
        rule.waitForText("skipped: too short")
        for (t in listOf("good", "Total", "Likely", "2", "Skipped")) rule.waitForText(t)
        pick("")
        rule.waitForText("That file is empty or could not be read.")
    }

    /** The user taps the upload box and the system picker hands back a file. */
    private fun pick(content: String) {
        rule.tap("Tap to choose a file")
        val uri = Uri.parse("content://files/${content.length}.fasta")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(content.toByteArray()))
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun historyListsOpensDeletesAndClears() {
        val s = start()
        repeat(2) { Api.predict(TestServer.url, s.token, protein) {} }
        rule.tab("History")
        rule.waitUntil(10_000) { count("Delete") == 2 }
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        rule.waitUntil(10_000) { count("Delete") == 1 }
        rule.onAllNodesWithContentDescription("Open")[0].performClick()
        rule.waitForText("ObmeRix score")
        rule.tab("History")
        rule.tap("Clear all history")
        rule.tap("Clear")
        rule.waitForText("No predictions yet.")
        assertEquals(0, Api.listHistory(TestServer.url, s.token).size)
    }

    @Test fun aRejectedSessionEndsAndLeadsToSignIn() {
        val s = start()
        Api.logout(TestServer.url, s.token)
        rule.tab("History")
        rule.waitForText("Continue with Google")
        assertEquals(null, rule.activity.getSharedPreferences("obmerix", 0).getString("token", null))
    }
}
