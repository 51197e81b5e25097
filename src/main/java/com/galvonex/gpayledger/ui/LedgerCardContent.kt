/*
 * Renders a monthly card with outgoing and incoming totals, followed by a status block: the last
 * Google Pay screen handled, the last item sent to the budget with the count still waiting in the
 * Outbox, and the last recorded problem. The caller supplies the totals and a tick counter. The
 * Prefs and Outbox reads are cached with remember keyed on tick, so they refresh only when tick
 * changes, not on every recomposition.
 */
package com.galvonex.gpayledger.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvonex.gpayledger.core.Txn
import com.galvonex.gpayledger.data.Prefs
import com.galvonex.gpayledger.sync.Outbox

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LedgerCardContent(
    private val tick: Int,
    private val monthOut: Long,
    private val monthIn: Long,
    private val prefs: Prefs,
    private val context: Context
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp)) {
            Text("This month", style = MaterialTheme.typography.labelLarge)
            Row {
                // weight(1f) lets the Out text take the spare width, which pushes the In text to
                // the row's right end.
                Text(
                    "Out ₹${Txn.formatPaise(monthOut)}",
                    fontWeight = FontWeight.Bold,
                    color = Debit,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "In ₹${Txn.formatPaise(monthIn)}",
                    fontWeight = FontWeight.Bold,
                    color = Credit
                )
            }
            Spacer(Modifier.height(4.dp))
            // Pipeline health, re-read whenever tick changes.
            val fmt = remember { SimpleDateFormat("dd MMM HH:mm", Locale.ENGLISH).apply { timeZone = IST } }
            // A timestamp that is null, zero or negative counts as never set; a null result still
            // prints the time and colon.
            val lastScreen = remember(tick) {
                val at = prefs.lastScreenAt
                if (at == null || at <= 0) "no Google Pay screen seen yet"
                else "${fmt.format(Date(at))}: ${prefs.lastScreenResult ?: ""}"
            }
            val lastSent = remember(tick) {
                val at = prefs.lastSentAt
                if (at == null || at <= 0) "nothing sent yet"
                else "${fmt.format(Date(at))}: ${prefs.lastSentTitle ?: ""}"
            }
            // Outbox is constructed and counted only when tick changes.
            val outboxN = remember(tick) { Outbox(context).size() }
            val lastErr = remember(tick) { prefs.lastError }
            Text(
                "Last GPay screen · $lastScreen",
                style = MaterialTheme.typography.bodySmall,
                color = Muted
            )
            // The waiting suffix appears only for a positive count, e.g. 3 gives " · 3 waiting".
            Text(
                "Last sent to budget · $lastSent" + if (outboxN > 0) " · $outboxN waiting" else "",
                style = MaterialTheme.typography.bodySmall,
                color = Muted
            )
            // The problem line is drawn only when an error string is stored.
            if (lastErr != null) {
                Text(
                    "Last problem · $lastErr",
                    style = MaterialTheme.typography.bodySmall,
                    color = Debit
                )
            }
        }
    }
}
