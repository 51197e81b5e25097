/*
 * Stand-in for the phone, which can't be had here, and the start of GPay Ledger. main boots the
 * app under Robolectric (which hosts an app through JUnit's runner) with the app's data folder kept
 * on disk in phone.dir (target/phone unless set), delivers what the arguments give the way the
 * phone or its user would (--gpay TEXT: a Google Pay notification; --sms SENDER BODY: an incoming SMS;
 * --screen "TEXT|TEXT…": a Google Pay screen; --key KEY: typed into the sync key field and saved),
 * in their order, while MainActivity is open, brings the app back to the front, waits up to five
 * seconds for the outbox to upload, and saves the screen as screen.png in phone.dir.
 */
package stubs

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.galvonex.gpayledger.capture.GPayNotificationListener
import com.galvonex.gpayledger.capture.GPayScreenService
import com.galvonex.gpayledger.core.TxnParser
import com.galvonex.gpayledger.sync.Outbox
import com.galvonex.gpayledger.ui.MainActivity
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val GPAY = TxnParser.GPAY_PACKAGES.first()

/** Posts a Google Pay notification to the app's listener. */
fun postNotification(app: Application, text: String) {
    val n = Notification.Builder(app, "payments").setContentText(text).build()
    Robolectric.setupService(GPayNotificationListener::class.java).onNotificationPosted(StatusBarNotification(
        GPAY, GPAY, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()))
}

/** Broadcasts an incoming SMS as GSM deliver PDUs of up to 70 UCS-2 characters each. */
fun receiveSms(app: Application, sender: String, body: String) {
    val septets = sender.map { it.code and 0x7f }
    val address = ByteArray((septets.size * 7 + 7) / 8)
    septets.forEachIndexed { i, v ->
        val bit = i * 7
        address[bit / 8] = (address[bit / 8].toInt() or (v shl bit % 8)).toByte()
        if (bit % 8 > 1) address[bit / 8 + 1] = (v shr 8 - bit % 8).toByte()
    }
    val now = ZonedDateTime.now(ZoneOffset.UTC)
    val stamp = listOf(now.year % 100, now.monthValue, now.dayOfMonth, now.hour, now.minute, now.second, 0)
        .map { (it % 10 shl 4 or it / 10).toByte() }
    val pdus = body.chunked(70).map {
        val text = it.toByteArray(Charsets.UTF_16BE)
        (byteArrayOf(0, 4, ((septets.size * 7 + 3) / 4).toByte(), 0xD0.toByte()) + address +
            byteArrayOf(0, 8) + stamp + text.size.toByte() + text)
    }
    app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp"))
    shadowOf(app.mainLooper).idle()
}

/** Shows a Google Pay window with these texts to the app's accessibility service. */
fun showScreen(app: Application, texts: List<String>) {
    val root = AccessibilityNodeInfo.obtain()
    texts.forEach { shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = it }) }
    val service = Robolectric.setupService(GPayScreenService::class.java)
    shadowOf(service).setRootInActiveWindow(root)
    service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = GPAY })
}

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(System.getProperty("phone.dir", "target/phone"))
        File(dir, "data").takeIf { it.exists() }?.copyRecursively(app.dataDir, overwrite = true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val args = System.getProperty("phone.args").orEmpty().split('\u0000').iterator()
        while (args.hasNext()) when (args.next()) {
            "--gpay" -> postNotification(app, args.next())
            "--sms" -> receiveSms(app, args.next(), args.next())
            "--screen" -> showScreen(app, args.next().split('|'))
            "--key" -> { activity.type("Sync key", args.next()); activity.tap("Save key") }
        }
        controller.pause().resume()
        val outbox = Outbox(app)
        for (i in 1..50) if (outbox.size() > 0) Thread.sleep(100)
        shadowOf(app.mainLooper).idle()
        dir.mkdirs()
        File(dir, "screen.png").writeBytes(activity.screenshot())
        app.dataDir.copyRecursively(File(dir, "data"), overwrite = true)
        println("screen: ${File(dir, "screen.png")}")
    }
}

fun main(args: Array<String>) {
    System.setProperty("phone.args", args.joinToString("\u0000"))
    val result = JUnitCore.runClasses(Phone::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
