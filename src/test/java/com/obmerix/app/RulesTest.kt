package com.obmerix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on: sequence cleaning and validation, and the server's answers through Api. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test fun seqCleansFastaAndChecksLettersBeforeLengthWithInclusiveBounds() {
        assertEquals("MKTAY", Seq.clean(">sp|P1 header\nmk 1 ta\n-y*\n"))
        assertEquals("These letters are not standard amino acids: B, X, Z. Remove them and try again.", Seq.validate("BXZB"))
        assertTrue(Seq.validate("A".repeat(29))!!.startsWith("The sequence has 29 residues. Use at least 30"))
        assertNull(Seq.validate("A".repeat(30)))
        assertNull(Seq.validate("A".repeat(5000)))
        assertEquals("The sequence has 5001 residues. The limit is 5000.", Seq.validate("A".repeat(5001)))
        assertEquals("Paste or type a protein sequence first.", Seq.validate(""))
    }

    @Test fun batchReadsCsvColumnsAndPlainTextLines() {
        val token = TestServer.session().token
        val seq = "MKTAYIAKQRQISFVKSHFSRQLEERLGLIEVQ"
        val csv = Api.batch(TestServer.url, token, "p.csv", "name,Sequence,id\nx,$seq,alpha\ny,MKV,beta\n".toByteArray()) {}
        assertEquals(listOf("alpha", "beta"), csv.rows.map { it.id })
        assertEquals(listOf(2, 1), listOf(csv.total, csv.skipped))
        assertNull(csv.rows[1].score)
        val stages = mutableListOf<Int>()
        val txt = Api.batch(TestServer.url, token, "p.txt", "$seq\n\n${seq}B\n".toByteArray()) { stages += it }
        assertEquals(listOf(seq.length, seq.length + 1), txt.rows.map { it.length })
        assertEquals(listOf(2, 3), stages)
    }

    @Test fun refusalsCarryTheServersMessageAndHealthFailsQuietly() {
        val token = TestServer.session().token
        val e = runCatching { Api.predict(TestServer.url, token, "MKV") {} }.exceptionOrNull() as ApiException
        assertEquals(422, e.code)
        assertTrue(e.message.contains("3 residues"))
        val missing = runCatching { Api.getHistoryItem(TestServer.url, token, 999_999) }.exceptionOrNull() as ApiException
        assertEquals(404, missing.code)
        assertTrue(Api.health(TestServer.url))
        assertFalse(Api.health("http://127.0.0.1:1"))
    }
}
