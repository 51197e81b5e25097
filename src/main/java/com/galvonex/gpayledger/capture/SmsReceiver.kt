/*
 * Records the payments that incoming bank SMS report. With Prefs.forwardSms on, the SMS itself
 * also goes to the outbox, under the payment's message id; with it off, only the ledger keeps it.
 */
package com.galvonex.gpayledger.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.galvonex.gpayledger.core.Canonical
import com.galvonex.gpayledger.core.TxnParser
import com.galvonex.gpayledger.data.Prefs
import com.galvonex.gpayledger.data.TxnDb

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (parts.isEmpty()) return
        // a long SMS arrives in parts from one sender
        val sender = parts[0].originatingAddress
        val body = parts.joinToString("") { it.messageBody ?: "" }
        val ts = parts[0].timestampMillis
        val p = TxnParser.parseSms(sender, body) ?: return
        val o = TxnDb.get(context).record(p, ts, body)
        if (o.changed && Prefs(context).forwardSms) {
            Capture.queue(context, Canonical.messageId(p.amountPaise, p.direction, p.upiRef, ts),
                sender ?: "SMS", body)
        }
    }
}
