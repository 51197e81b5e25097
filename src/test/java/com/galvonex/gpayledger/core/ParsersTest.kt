package com.galvonex.gpayledger.core

import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParsersTest {
    private val ts = ZonedDateTime.of(2025, 7, 12, 15, 4, 0, 0, ScreenParser.IST).toInstant().toEpochMilli()

    @Test
    fun gpayNotifications() {
        assertEquals(ParsedTxn(125050, Direction.DEBIT, "Shop A", null, "123456789012", Source.GPAY),
            TxnParser.parseGPay("You paid ₹1,250.50 to Shop A on 12 Jul. UPI Ref 123456789012"))
        assertEquals(Direction.CREDIT to "Ravi", TxnParser.parseGPay("₹50 received from Ravi")!!.let { it.direction to it.counterparty })
        assertEquals(Direction.CREDIT to "Ravi", TxnParser.parseGPay("Ravi sent you ₹50")!!.let { it.direction to it.counterparty })
        assertNull(TxnParser.parseGPay("Payment of ₹100 to Shop A failed"))
        assertNull(TxnParser.parseGPay("You paid ₹0 to Shop A"))
    }

    @Test
    fun bankSms() {
        assertEquals(ParsedTxn(15000, Direction.DEBIT, "Ravi Kumar", "HDFC 1234", "412512345678", Source.SMS),
            TxnParser.parseSms("AX-HDFCBK-S", "Rs 150 debited from A/c XX1234. Info: UPI/P2A/412512345678/Ravi Kumar/x. Avl Bal Rs 9,000"))
        assertEquals(Direction.DEBIT, TxnParser.parseSms(null, "INR 20 credited and debited via UPI")!!.direction)
        assertNull(TxnParser.parseSms("AX-HDFCBK", "123456 is your OTP for UPI payment of Rs 100"))
        assertNull(TxnParser.parseSms("AX-HDFCBK", "Rs 150 debited from A/c XX1234 at ATM"))
    }

    @Test
    fun screens() {
        val success = ScreenParser.parse(listOf("Payment successful", "₹120", "Paid to Shop A"), ts)!!
        assertEquals(ScreenParser.Kind.SUCCESS, success.kind)
        assertEquals("12000|DEBIT|Shop A|${ts / 60000}", success.fingerprint)
        val detail = ScreenParser.parse(listOf("To Shop A", "₹120", "Completed", "Jul 12, 2025, 3:04 pm",
            "UPI transaction ID", "6064 0201 6115", "Paid with HDFC Bank ••••1234"), ts + 86_400_000)!!
        assertEquals(ScreenParser.Result(ParsedTxn(12000, Direction.DEBIT, "Shop A", "HDFC 1234", "606402016115",
            Source.SCREEN), ts, ScreenParser.Kind.DETAIL), detail)
        assertEquals(ts, ScreenParser.parseWhen("12-Jul-25, 3:04 pm", ts))
        assertNull(ScreenParser.parse(listOf("Payment failed", "₹120", "Paid to Shop A")))
        assertNull(ScreenParser.parse(listOf("Home", "Pay anyone")))
    }

    @Test
    fun canonicalBodyAndId() {
        assertEquals("Paid ₹250.00 to Shop A (shop@okaxis) from HDFC 1234 via Google Pay on 12-07-2025 15:04. UPI Ref 123456789012",
            Canonical.body(25000, Direction.DEBIT, "Shop A", "shop@okaxis", "HDFC 1234", "123456789012", ts))
        assertEquals(Canonical.messageId(25000, Direction.DEBIT, "123456789012", ts),
            Canonical.messageId(99, Direction.CREDIT, "123456789012", ts + 3_600_000))
        assertNotEquals(Canonical.messageId(25000, Direction.DEBIT, null, ts),
            Canonical.messageId(25000, Direction.DEBIT, null, ts + 60_000))
    }

    @Test
    fun csvQuotesCells() {
        val t = Txn(7, ts, 12000, Direction.DEBIT, "Shop, A", "HDFC 1234", "123456789012", "GPAY,SMS", "say \"hi\"", null, false)
        assertEquals("Date,Payee,Memo,Outflow,Inflow\n12/07/2025,\"Shop, A\",HDFC 1234 | UPI 123456789012,120.00,\n",
            Csv.ynab(listOf(t)))
        assertEquals("7,2025-07-12 15:04:00,DEBIT,120.00,\"Shop, A\",HDFC 1234,123456789012,\"GPAY,SMS\",,\"say \"\"hi\"\"\"\n",
            Csv.full(listOf(t)).lines()[1] + "\n")
    }
}
