/*
 * Stored transaction holding its amount in paise, its sources, raw text and sync flag.
 * amountRupees derives the display amount.
 */
package com.galvonex.gpayledger.core

data class Txn(
    val id: Long,
    val ts: Long,
    val amountPaise: Long,
    val direction: Direction,
    val counterparty: String?,
    val account: String?,
    val upiRef: String?,
    val sources: String,
    val raw: String,
    val category: String?,
    val synced: Boolean,
) {
    val amountRupees: String get() = formatPaise(amountPaise)

    companion object {
        // Splits paise into rupees and two-digit paise; e.g. 12345 gives 123.45 and 5 gives 0.05.
        fun formatPaise(paise: Long) =
            "%d.%02d".format(paise / 100, paise % 100)
    }
}
