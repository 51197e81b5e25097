/*
 * Renders a transaction as payment notification text and derives a short, repeatable id for it.
 * body lists amount, direction, counterparty, optional VPA and account, IST time and UPI ref.
 * messageId hashes the UPI ref when there is one, otherwise the amount, direction and minute.
 */
package com.galvonex.gpayledger.core

import java.security.MessageDigest
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Builds the canonical message body and a stable id for a transaction. */
object Canonical {
    const val SENDER = "GPAY"
    private val FMT = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")

    fun body(amountPaise: Long, direction: Direction, counterparty: String?,
             vpa: String?, account: String?, upiRef: String?, ts: Long): String {
        val sb = StringBuilder()
        sb.append(if (direction == Direction.DEBIT) "Paid ₹" else "Received ₹")
          .append(Txn.formatPaise(amountPaise))
        sb.append(if (direction == Direction.DEBIT) " to " else " from ")
        // Only a blank counterparty is skipped here: the name falls back to the VPA, then to
        // "unknown".
        val name = counterparty?.takeIf { it.isNotBlank() } ?: vpa ?: "unknown"
        sb.append(name)
        // The VPA goes in parentheses only when a counterparty is also given and differs from it
        // ignoring case, so a name equal to the VPA is not repeated.
        if (vpa != null && !counterparty.isNullOrBlank() && !counterparty.equals(vpa, true)) sb.append(" ($vpa)")
        if (!account.isNullOrBlank())
            sb.append(if (direction == Direction.DEBIT) " from " else " to ").append(account)
        // Time is shown in ScreenParser.IST to the minute, so seconds never appear in the body.
        val dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), ScreenParser.IST).format(FMT)
        sb.append(" via Google Pay on ").append(dt).append('.')
        if (!upiRef.isNullOrBlank()) sb.append(" UPI Ref ").append(upiRef)
        return sb.toString()
    }

    fun body(t: Txn, vpa: String?) = body(t.amountPaise, t.direction, t.counterparty,
        vpa, t.account, t.upiRef, t.ts)

    /** Keyed on the UPI ref when present, else on amount, direction and minute. */
    fun messageId(amountPaise: Long, direction: Direction, upiRef: String?, ts: Long): String {
        // Without a ref, transactions of equal amount and direction in the same epoch minute get
        // the same id; e.g. ts 120_000 and 179_999 both give bucket 2.
        val key = if (!upiRef.isNullOrBlank()) "ref|$upiRef"
                  else "amt|$amountPaise|${direction.name}|${ts / 60_000}"
        val md = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        // Keeps the first 24 hex characters (12 of the 20 SHA-1 bytes) after the g- prefix.
        return "g-" + md.joinToString("") { "%02x".format(it) }.take(24)
    }
}
