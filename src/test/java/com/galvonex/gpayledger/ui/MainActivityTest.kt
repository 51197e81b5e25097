package com.galvonex.gpayledger.ui

import android.content.Intent
import android.net.Uri
import com.galvonex.gpayledger.core.Direction
import com.galvonex.gpayledger.core.ParsedTxn
import com.galvonex.gpayledger.core.Source
import com.galvonex.gpayledger.data.Prefs
import com.galvonex.gpayledger.data.TxnDb
import com.galvonex.gpayledger.freshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = freshApp()
    private val db = TxnDb.get(app)
    private val shop = db.record(ParsedTxn(12000, Direction.DEBIT, "Shop A", null, "111122223333", Source.GPAY),
        System.currentTimeMillis(), "You paid ₹120 to Shop A").id
    private val activity = run {
        db.record(ParsedTxn(5000, Direction.CREDIT, "Ravi", "HDFC 1234", null, Source.SMS), System.currentTimeMillis() - 60_000, "sms")
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun showsLedgerWithMonthTotals() {
        activity.find("Out ₹120.00")
        activity.find("In ₹50.00")
        activity.find("Ravi")
        activity.find("−₹120.00")
    }

    @Test
    fun editSavesLabels() {
        activity.tap("Shop A")
        activity.type("Counterparty", "Corner Shop")
        activity.type("Category", "Food")
        activity.tap("Save")
        assertEquals("Corner Shop", db.get(shop)!!.counterparty)
        assertEquals("Food", db.get(shop)!!.category)
        activity.find("Corner Shop")
    }

    @Test
    fun deleteRemovesPayment() {
        activity.tap("Shop A")
        activity.tap("Delete")
        assertNull(db.get(shop))
        activity.find("Out ₹0.00")
    }

    @Test
    fun exportsShareBothCsvs() {
        fun export(button: String): String {
            activity.tap(button)
            val chooser = shadowOf(activity).nextStartedActivity
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            return app.contentResolver.openInputStream(uri)!!.reader().readText()
        }
        val ynab = export("Export YNAB CSV")
        assertTrue(ynab, ynab.startsWith("Date,Payee,Memo,Outflow,Inflow\n") && "Shop A" in ynab)
        val full = export("Export full CSV")
        assertTrue(full, full.startsWith("Id,DateTime") && "111122223333" in full && "HDFC 1234" in full)
    }

    @Test
    fun settingsReachPrefs() {
        val prefs = Prefs(app)
        activity.type("Sync key", " k-123 ")
        activity.tap("Save key")
        assertEquals("k-123", prefs.syncKey)
        activity.tap("Forward bank SMS")
        assertFalse(prefs.forwardSms)
        activity.tap("Debug dump")
        assertTrue(prefs.debugDump)
    }
}
