package com.galvonex.gpayledger.capture

import com.galvonex.gpayledger.core.Canonical
import com.galvonex.gpayledger.core.Direction
import com.galvonex.gpayledger.data.Prefs
import com.galvonex.gpayledger.data.TxnDb
import com.galvonex.gpayledger.eventually
import com.galvonex.gpayledger.freshApp
import com.galvonex.gpayledger.sync.BudgetApi
import com.galvonex.gpayledger.sync.Outbox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BudgetSite
import stubs.postNotification
import stubs.receiveSms
import stubs.showScreen

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = freshApp()
    private val db = TxnDb.get(app)
    private val prefs = Prefs(app).apply { syncKey = "k" }
    private val site = BudgetSite(0, "k").also { BudgetApi.baseUrl = it.url }

    @After
    fun stopSite() = site.stop()

    @Test
    fun gpayNotificationIsRecordedAndUploaded() {
        postNotification(app, "You paid ₹250.00 to Shop A. UPI Ref 123456789012")
        postNotification(app, "You paid ₹250.00 to Shop A. UPI Ref 123456789013")
        val (again, t) = db.all()
        assertEquals(listOf(25000L, Direction.DEBIT, "Shop A"), listOf(t.amountPaise, t.direction, t.counterparty))
        assertEquals("123456789013", again.upiRef)
        eventually { site.seen == setOf(Canonical.messageId(25000, Direction.DEBIT, "123456789012", t.ts),
            Canonical.messageId(25000, Direction.DEBIT, "123456789013", again.ts)) }
    }

    @Test
    fun bankSmsIsForwardedOnlyWhenOn() {
        prefs.forwardSms = false
        receiveSms(app, "AX-HDFCBK", "Rs.500.00 debited from A/c XX1234 to VPA shop@okaxis UPI Ref 512345678901. Not you? Call 1800")
        assertEquals(0, Outbox(app).size())
        prefs.forwardSms = true
        receiveSms(app, "AX-HDFCBK", "Rs.75 credited to A/c XX1234 from VPA ravi@okicici UPI Ref 512345678902")
        val (credit, debit) = db.all()
        assertEquals(listOf("HDFC 1234", "shop@okaxis", 50000L), listOf(debit.account, debit.counterparty, debit.amountPaise))
        eventually { site.seen == setOf(Canonical.messageId(7500, Direction.CREDIT, "512345678902", credit.ts)) }
    }

    @Test
    fun successScreenIsRecordedOnce() {
        val screen = listOf("Payment successful", "₹120", "Paid to Shop A")
        showScreen(app, screen)
        assertEquals("SUCCESS ₹120.00 Shop A, new", prefs.lastScreenResult)
        showScreen(app, screen)
        assertEquals("SUCCESS ₹120.00 Shop A, already recorded", prefs.lastScreenResult)
        assertEquals(1, db.all().size)
        eventually { site.seen.size == 1 }
    }

    @Test
    fun nonPaymentsRecordNothing() {
        prefs.debugDump = true
        postNotification(app, "Your request for ₹100 is pending")
        receiveSms(app, "AX-HDFCBK", "123456 is your OTP for UPI payment of Rs 100")
        showScreen(app, listOf("Home", "Pay anyone"))
        assertEquals("no payment · Home | Pay anyone", prefs.lastScreenResult)
        assertEquals(0, db.all().size)
        assertEquals(0, Outbox(app).size())
    }
}
