/*
 * Exports transactions as CSV text in two layouts: one with separate outflow and inflow columns,
 * and a full dump of every stored field. Both write dates in Asia/Kolkata and pass each cell
 * through q.
 */
package com.galvonex.gpayledger.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Csv {
    private val IST = TimeZone.getTimeZone("Asia/Kolkata")
    /**
     * Builds a new formatter on each call, with English locale and the IST zone, so dates do not
     * depend on the default zone.
     */
    private fun fmt(p: String) = SimpleDateFormat(p, Locale.ENGLISH)
        .apply { timeZone = IST }

    /** YNAB-style CSV: dd/MM/yyyy dates with separate Outflow/Inflow columns. */
    fun ynab(rows: List<Txn>): String {
        val d = fmt("dd/MM/yyyy")
        val sb = StringBuilder("Date,Payee,Memo,Outflow,Inflow\n")
        for (r in rows) {
            // Null parts are dropped; e.g. account A, ref 123 and no category give "A | UPI 123".
            val memo = listOfNotNull(r.account, r.upiRef?.let { "UPI $it" }, r.category)
                .joinToString(" | ")
            // Only one of Outflow and Inflow is filled, chosen by direction; the other cell stays
            // empty.
            val out = if (r.direction == Direction.DEBIT) r.amountRupees else ""
            val inn = if (r.direction == Direction.CREDIT) r.amountRupees else ""
            sb.append(listOf(d.format(Date(r.ts)), r.counterparty ?: "", memo, out, inn)
                .joinToString(",") { q(it) }).append('\n')
        }
        return sb.toString()
    }

    /** Detailed export including sources and raw text. */
    fun full(rows: List<Txn>): String {
        val d = fmt("yyyy-MM-dd HH:mm:ss")
        val sb = StringBuilder(
            "Id,DateTime,Direction,Amount,Counterparty,Account,UpiRef,Sources,Category,Raw\n")
        for (r in rows) {
            sb.append(listOf(r.id.toString(), d.format(Date(r.ts)), r.direction.name,
                r.amountRupees, r.counterparty ?: "", r.account ?: "", r.upiRef ?: "",
                r.sources, r.category ?: "", r.raw).joinToString(",") { q(it) }).append('\n')
        }
        return sb.toString()
    }

    /**
     * Quotes a cell only if it holds a comma, quote or line break, doubling inner quotes; e.g. a"b
     * becomes "a""b".
     */
    private fun q(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' })
            "\"" + s.replace("\"", "\"\"") + "\"" else s
}
