/*
 * Colours and time zone the ledger screen shares: red for money out, green for money in, grey for
 * secondary text, and India Standard Time for every date shown.
 */
package com.galvonex.gpayledger.ui

import androidx.compose.ui.graphics.Color
import java.util.TimeZone

val Debit = Color(0xFFC62828)
val Credit = Color(0xFF2E7D32)
val Muted = Color(0xFF6B6B6B)
val IST: TimeZone = TimeZone.getTimeZone("Asia/Kolkata")
