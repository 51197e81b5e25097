/*
 * Reads the texts of Google Pay's windows and records the payment a success or detail screen
 * shows. A screen keeps firing events while it is up, so a payment whose fingerprint was just
 * handled is skipped. Prefs keeps the time and result of the last screen handled; with the debug
 * dump on, the screen's texts are kept too, also for screens that show no payment.
 */
package com.galvonex.gpayledger.capture

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.galvonex.gpayledger.core.ScreenParser
import com.galvonex.gpayledger.core.Txn
import com.galvonex.gpayledger.core.TxnParser
import com.galvonex.gpayledger.data.Prefs

class GPayScreenService : AccessibilityService() {
    private var lastFingerprint: String? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!TxnParser.isGPayPackage(event.packageName?.toString())) return
        val texts = mutableListOf<String>()
        collect(rootInActiveWindow ?: event.source ?: return, texts)
        val prefs = Prefs(this)
        val dump = if (prefs.debugDump) " · " + texts.joinToString(" | ") else ""
        val r = ScreenParser.parse(texts)
        if (r == null) {
            if (dump.isNotEmpty()) {
                prefs.lastScreenAt = System.currentTimeMillis()
                prefs.lastScreenResult = "no payment$dump"
            }
            return
        }
        if (r.fingerprint == lastFingerprint) return
        lastFingerprint = r.fingerprint
        val o = Capture.record(this, r.txn, r.ts, texts.joinToString("\n"))
        val what = if (o.created) "new" else if (o.changed) "merged" else "already recorded"
        prefs.lastScreenAt = System.currentTimeMillis()
        prefs.lastScreenResult =
            "${r.kind} ₹${Txn.formatPaise(r.txn.amountPaise)} ${r.txn.counterparty ?: ""}, $what$dump"
    }

    private fun collect(node: AccessibilityNodeInfo, into: MutableList<String>) {
        node.text?.toString()?.takeIf { it.isNotBlank() }?.let(into::add)
        node.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let(into::add)
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, into) }
    }

    override fun onInterrupt() {}
}
