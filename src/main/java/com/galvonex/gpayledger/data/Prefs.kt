/*
 * Keeps the sync key, two feature flags and the sent/screen diagnostics in one private
 * SharedPreferences file. Each property reads and writes its own key directly. Writes use apply(),
 * so they reach disk asynchronously but are visible to later reads in the same process. markSent
 * batches the counter updates into a single edit, and the listener methods let the UI react to any
 * key change.
 */
package com.galvonex.gpayledger.data

import android.content.Context
import android.content.SharedPreferences

/** Tiny plain SharedPreferences store — the "sync key" plus diagnostics surfaced in the UI. */
class Prefs(context: Context) {
    private val sp = context.applicationContext
        .getSharedPreferences("gpay_ledger", Context.MODE_PRIVATE)

    /**
     * A stored blank key reads back as null. The setter trims its input, and setting null removes
     * the entry.
     */
    var syncKey: String? get() = sp.getString("sync_key", null)?.takeIf { it.isNotBlank() }
        set(v) = sp.edit().putString("sync_key", v?.trim()).apply()

    /**
     * SMS forwarding defaults to on and the debug dump defaults to off until they are first set.
     */
    var forwardSms: Boolean get() = sp.getBoolean("forward_sms", true)
        set(v) = sp.edit().putBoolean("forward_sms", v).apply()

    var debugDump: Boolean get() = sp.getBoolean("debug_dump", false)
        set(v) = sp.edit().putBoolean("debug_dump", v).apply()

    var sentCount: Int get() = sp.getInt("sent_count", 0)
        set(v) = sp.edit().putInt("sent_count", v).apply()
    var lastSentAt: Long get() = sp.getLong("last_sent_at", 0L)
        set(v) = sp.edit().putLong("last_sent_at", v).apply()
    var lastSentTitle: String? get() = sp.getString("last_sent_title", null)
        set(v) = sp.edit().putString("last_sent_title", v).apply()
    var lastError: String? get() = sp.getString("last_error", null)
        set(v) = sp.edit().putString("last_error", v).apply()

    // Diagnostics of the last screen check.
    var lastScreenAt: Long get() = sp.getLong("last_screen_at", 0L)
        set(v) = sp.edit().putLong("last_screen_at", v).apply()
    var lastScreenResult: String? get() = sp.getString("last_screen_result", null)
        set(v) = sp.edit().putString("last_screen_result", v).apply()

    /**
     * Adds n to the current count, stamps the current time and title, and clears lastError, all in
     * one edit. A successful send therefore hides the previous failure.
     */
    fun markSent(n: Int, title: String) {
        sp.edit()
            .putInt("sent_count", sentCount + n)
            .putLong("last_sent_at", System.currentTimeMillis())
            .putString("last_sent_title", title)
            .remove("last_error")
            .apply()
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold a strong reference or
     * the callbacks may stop.
     */
    fun registerListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        sp.registerOnSharedPreferenceChangeListener(l)

    fun unregisterListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        sp.unregisterOnSharedPreferenceChangeListener(l)
}
