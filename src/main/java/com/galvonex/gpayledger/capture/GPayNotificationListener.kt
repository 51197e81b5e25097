/*
 * Reads the notifications that the Google Pay packages post and records each payment they
 * announce, stamped with the notification's post time.
 */
package com.galvonex.gpayledger.capture

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.galvonex.gpayledger.core.TxnParser

class GPayNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!TxnParser.isGPayPackage(sbn.packageName)) return
        val extras = sbn.notification.extras
        val text = listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT),
        ).joinToString("\n")
        val p = TxnParser.parseGPay(text) ?: return
        Capture.record(this, p, sbn.postTime, text)
    }
}
