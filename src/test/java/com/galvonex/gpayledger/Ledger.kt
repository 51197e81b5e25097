package com.galvonex.gpayledger

import android.app.Application
import com.galvonex.gpayledger.data.TxnDb
import org.robolectric.RuntimeEnvironment

/** The app of this test, with TxnDb's singleton dropped so the ledger starts empty. */
fun freshApp(): Application {
    TxnDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return RuntimeEnvironment.getApplication()
}
