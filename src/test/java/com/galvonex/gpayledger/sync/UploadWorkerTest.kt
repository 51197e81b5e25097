package com.galvonex.gpayledger.sync

import androidx.work.CoroutineWorker.Result
import androidx.work.WorkerParameters
import com.galvonex.gpayledger.capture.Capture
import com.galvonex.gpayledger.data.Prefs
import com.galvonex.gpayledger.eventually
import com.galvonex.gpayledger.freshApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BudgetSite

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val app = freshApp()
    private val prefs = Prefs(app)
    private val outbox = Outbox(app)
    private val site = BudgetSite(0, "k").also { BudgetApi.baseUrl = it.url }
    private val body = "Paid ₹120.00 to Shop A via Google Pay on 12-07-2025 15:04."

    @After
    fun stopSite() = site.stop()

    /** One run of the worker on an outbox holding one message, as WorkManager's attempt [attempt]. */
    private fun attempt(attempt: Int = 0): Result {
        outbox.add("g-1", "GPAY", body)
        return runBlocking { UploadWorker(app, WorkerParameters(attempt)).doWork() }
    }

    @Test
    fun uploadEmptiesOutboxAndCountsWhatIsNew() {
        prefs.syncKey = "k"
        Capture.queue(app, "g-1", "GPAY", body)
        eventually { prefs.lastSentTitle == "Recorded ₹120.00 Shop A" }
        Capture.queue(app, "g-1", "GPAY", body)
        eventually { prefs.lastSentTitle == "1 message(s)" }
        assertEquals(0, outbox.size())
        assertEquals(setOf("g-1"), site.seen)
        assertEquals(1, prefs.sentCount)
        assertTrue(prefs.lastSentAt > 0)
        assertNull(prefs.lastError)
    }

    @Test
    fun noKeyKeepsOutbox() {
        assertEquals(Result.RETRY, attempt())
        assertEquals("No sync key yet: paste it in the app", prefs.lastError)
        assertEquals(Result.FAILURE, attempt(30))
        assertEquals(1, outbox.size())
    }

    @Test
    fun refusedKeyKeepsOutbox() {
        prefs.syncKey = "wrong"
        assertEquals(Result.RETRY, attempt())
        assertEquals("The site refused the sync key", prefs.lastError)
        assertEquals(1, outbox.size())
    }

    @Test
    fun busySiteKeepsOutbox() {
        prefs.syncKey = "k"
        site.busy = true
        assertEquals(Result.RETRY, attempt())
        assertEquals(1, outbox.size())
    }

    @Test
    fun siteDownKeepsOutbox() {
        prefs.syncKey = "k"
        site.stop()
        assertEquals(Result.RETRY, attempt())
        assertTrue(prefs.lastError!!, prefs.lastError!!.contains("Connection refused"))
        assertEquals(1, outbox.size())
    }
}
