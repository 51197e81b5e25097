/*
 * The step every capture path shares: record a parsed payment in the ledger and, when the ledger
 * row is new or changed, queue its canonical message for the budget site and start the upload.
 */
package com.galvonex.gpayledger.capture

import android.content.Context
import com.galvonex.gpayledger.core.Canonical
import com.galvonex.gpayledger.core.ParsedTxn
import com.galvonex.gpayledger.data.TxnDb
import com.galvonex.gpayledger.sync.Outbox
import com.galvonex.gpayledger.sync.UploadWorker

object Capture {
    fun record(context: Context, p: ParsedTxn, ts: Long, raw: String): TxnDb.Outcome {
        val db = TxnDb.get(context)
        val o = db.record(p, ts, raw)
        val t = db.get(o.id)
        if (o.changed && t != null) {
            queue(context, Canonical.messageId(t.amountPaise, t.direction, t.upiRef, t.ts),
                Canonical.SENDER, Canonical.body(t, db.vpaOf(t.id)))
        }
        return o
    }

    fun queue(context: Context, msgId: String, sender: String, body: String) {
        Outbox(context).add(msgId, sender, body)
        UploadWorker.enqueue(context)
    }
}
