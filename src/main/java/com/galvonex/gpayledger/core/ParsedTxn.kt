package com.galvonex.gpayledger.core

/** Transaction as parsed from a single source. */
data class ParsedTxn(
    val amountPaise: Long,
    val direction: Direction,
    val counterparty: String?,
    val account: String?,
    val upiRef: String?,
    val source: Source,
    val vpa: String? = null,
)
