package com.galvonex.gpayledger

import android.app.Application
import com.galvonex.gpayledger.data.TxnDb
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** The app of this test, with TxnDb's singleton dropped so the ledger starts empty. */
fun freshApp(): Application {
    TxnDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return RuntimeEnvironment.getApplication()
}

/** Waits up to ten seconds for [done], which UploadWorker makes true on its own thread. */
fun eventually(done: () -> Boolean) {
    for (i in 1..100) if (!done()) Thread.sleep(100)
    assertTrue(done())
}
