/*
 * Stores parsed payment transactions in one SQLite table and merges reports of the same payment
 * that arrive from different sources. record looks for an existing row, first by UPI reference and
 * then by equal amount and direction within three minutes, among rows without another reference.
 * It then either inserts a new row or fills blank fields and appends the new source and raw text.
 * Any merge change clears the synced flag, so the row shows up in unsynced() again until
 * markSynced runs. Every read goes through query, which orders rows newest first and maps them to
 * Txn with toTxn.
 */
package com.galvonex.gpayledger.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galvonex.gpayledger.core.Direction
import com.galvonex.gpayledger.core.ParsedTxn
import com.galvonex.gpayledger.core.Source
import com.galvonex.gpayledger.core.Txn

/**
 * At version 2, onCreate builds the full schema including vpa, while onUpgrade only adds vpa to
 * databases created at version 1.
 */
class TxnDb private constructor(context: Context) :
    SQLiteOpenHelper(context, "ledger.db", null, 2) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE txns(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                ts INTEGER NOT NULL,
                amount_paise INTEGER NOT NULL,
                direction TEXT NOT NULL,
                counterparty TEXT,
                account TEXT,
                upi_ref TEXT,
                sources TEXT NOT NULL,
                raw TEXT NOT NULL,
                category TEXT,
                synced INTEGER NOT NULL DEFAULT 0,
                vpa TEXT)""",
        )
        // The upi_ref index serves the first lookup in findMatch; the ts index serves the
        // time-window match and the ts DESC ordering.
        db.execSQL("CREATE INDEX idx_txns_ref ON txns(upi_ref)")
        db.execSQL("CREATE INDEX idx_txns_ts ON txns(ts)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE txns ADD COLUMN vpa TEXT")
        }
    }

    /**
     * id is the affected row, changed says whether anything was written, and created says whether
     * a new row was inserted.
     */
    class Outcome(val id: Long, val changed: Boolean, val created: Boolean)

    /**
     * Records a parsed txn, merging it with an existing row if this looks like the
     * same transaction seen from another source.
     */
    @Synchronized
    fun record(p: ParsedTxn, ts: Long, raw: String): Outcome {
        val db = writableDatabase
        val existing = findMatch(p, ts)
        if (existing == null) {
            val cv = ContentValues().apply {
                put("ts", ts)
                put("amount_paise", p.amountPaise)
                put("direction", p.direction.name)
                put("counterparty", p.counterparty)
                put("account", p.account)
                put("upi_ref", p.upiRef)
                put("vpa", p.vpa)
                put("sources", p.source.name)
                put("raw", raw)
            }
            return Outcome(db.insert("txns", null, cv), changed = true, created = true)
        }
        /**
         * sources holds comma-joined Source names. Adding to a set makes a repeat source a no-op,
         * so newSource is false when this source is already recorded.
         */
        val sources = existing.sources.split(",").toMutableSet()
        val newSource = sources.add(p.source.name)
        val cv = ContentValues()
        var changed = newSource
        if (existing.counterparty.isNullOrBlank() && !p.counterparty.isNullOrBlank()) {
            cv.put("counterparty", p.counterparty); changed = true
        }
        if (existing.account.isNullOrBlank() && !p.account.isNullOrBlank()) {
            cv.put("account", p.account); changed = true
        }
        if (existing.upiRef.isNullOrBlank() && !p.upiRef.isNullOrBlank()) {
            cv.put("upi_ref", p.upiRef); changed = true
        }
        /**
         * toTxn does not map the vpa column, so it is read separately here.
         */
        if (vpaOf(existing.id).isNullOrBlank() && !p.vpa.isNullOrBlank()) {
            cv.put("vpa", p.vpa); changed = true
        }
        // A name from a non-SMS source replaces one that came from SMS alone.
        if (p.source != Source.SMS && !p.counterparty.isNullOrBlank() &&
            existing.sources == Source.SMS.name) {
            cv.put("counterparty", p.counterparty); changed = true
        }
        /**
         * With nothing new, the row is left untouched, including its synced flag.
         */
        if (!changed) return Outcome(existing.id, changed = false, created = false)
        /**
         * Sorting makes the same set of sources always produce the same string, whatever order the
         * sources arrived in.
         */
        cv.put("sources", sources.sorted().joinToString(","))
        /**
         * Raw text grows only for a new source, joined by a line of three dashes.
         */
        if (newSource) cv.put("raw", existing.raw + "\n---\n" + raw)
        /**
         * Resetting synced to 0 puts the row back into unsynced().
         */
        cv.put("synced", 0)
        db.update("txns", cv, "id=?", arrayOf(existing.id.toString()))
        return Outcome(existing.id, changed = true, created = false)
    }

    /**
     * A reference hit wins. Otherwise it takes the newest row with the same amount and direction
     * whose ts lies within MERGE_WINDOW_MS either side (and, when p has a reference, no reference of
     * its own), so ts 1,000,000 matches rows from 820,000 to 1,180,000 inclusive.
     */
    private fun findMatch(p: ParsedTxn, ts: Long): Txn? {
        val ref = p.upiRef
        if (!ref.isNullOrBlank()) {
            val byRef = query("upi_ref=?", arrayOf(ref), 1).firstOrNull()
            if (byRef != null) return byRef
        }
        return query(
            "amount_paise=? AND direction=? AND ts BETWEEN ? AND ?" +
                if (ref.isNullOrBlank()) "" else " AND (upi_ref IS NULL OR upi_ref='')",
            arrayOf(
                p.amountPaise.toString(), p.direction.name,
                (ts - MERGE_WINDOW_MS).toString(), (ts + MERGE_WINDOW_MS).toString(),
            ),
            1,
        ).firstOrNull()
    }

    fun get(id: Long): Txn? = query("id=?", arrayOf(id.toString()), 1).firstOrNull()

    /** VPA stored for the row, if any. */
    fun vpaOf(id: Long): String? =
        readableDatabase.query("txns", arrayOf("vpa"), "id=?", arrayOf(id.toString()),
            null, null, null, "1").use { if (it.moveToFirst()) it.getString(0) else null }

    fun all(): List<Txn> = query(null, null, 5000)

    /**
     * Returns at most 500 rows per call, newest first; a row leaves this list once markSynced sets
     * its flag to 1.
     */
    fun unsynced(): List<Txn> = query("synced=0", null, 500)

    fun markSynced(id: Long) {
        writableDatabase.update("txns", ContentValues().apply { put("synced", 1) },
            "id=?", arrayOf(id.toString()))
    }

    fun updateLabels(id: Long, counterparty: String?, category: String?) {
        val cv = ContentValues().apply {
            // Blank values are stored as NULL, and both columns are always written, so passing
            // null clears a label.
            put("counterparty", counterparty.takeUnless { it.isNullOrBlank() })
            put("category", category.takeUnless { it.isNullOrBlank() })
        }
        writableDatabase.update("txns", cv, "id=?", arrayOf(id.toString()))
    }

    fun delete(id: Long) {
        writableDatabase.delete("txns", "id=?", arrayOf(id.toString()))
    }

    /**
     * The sequence ends when moveToNext fails, and toList consumes it before use closes the
     * cursor.
     */
    private fun query(where: String?, args: Array<String>?, limit: Int): List<Txn> {
        readableDatabase.query("txns", null, where, args, null, null, "ts DESC, id DESC",
            limit.toString()).use { c ->
            return generateSequence { if (c.moveToNext()) toTxn(c) else null }.toList()
        }
    }

    /**
     * Direction.valueOf throws if the stored text is not a Direction name; record stores
     * direction.name.
     */
    private fun toTxn(c: Cursor) = Txn(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        ts = c.getLong(c.getColumnIndexOrThrow("ts")),
        amountPaise = c.getLong(c.getColumnIndexOrThrow("amount_paise")),
        direction = Direction.valueOf(c.getString(c.getColumnIndexOrThrow("direction"))),
        counterparty = c.getString(c.getColumnIndexOrThrow("counterparty")),
        account = c.getString(c.getColumnIndexOrThrow("account")),
        upiRef = c.getString(c.getColumnIndexOrThrow("upi_ref")),
        sources = c.getString(c.getColumnIndexOrThrow("sources")),
        raw = c.getString(c.getColumnIndexOrThrow("raw")),
        category = c.getString(c.getColumnIndexOrThrow("category")),
        synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1,
    )

    companion object {
        // 180,000 ms is three minutes.
        private const val MERGE_WINDOW_MS = 180_000L

        @Volatile private var instance: TxnDb? = null

        // Double-checked locking on the volatile field gives one instance, built from the
        // application context.
        fun get(context: Context): TxnDb = instance ?: synchronized(this) {
            instance ?: TxnDb(context.applicationContext).also { instance = it }
        }
    }
}
