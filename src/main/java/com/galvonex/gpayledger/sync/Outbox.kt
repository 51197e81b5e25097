/*
 * Persistent queue of messages waiting for the budget site. The capture paths add a message id,
 * sender and body; UploadWorker loads the oldest first and removes them once the site has
 * answered. Adding a message id that is still queued replaces the older copy.
 */
package com.galvonex.gpayledger.sync

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Outbox(context: Context) : SQLiteOpenHelper(context.applicationContext, "outbox.db", null, 1) {

    class Item(val id: Long, val msgId: String, val sender: String, val body: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE outbox(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                msg_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,
                sender TEXT NOT NULL,
                body TEXT NOT NULL)""",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(msgId: String, sender: String, body: String) {
        writableDatabase.insert("outbox", null, ContentValues().apply {
            put("msg_id", msgId)
            put("sender", sender)
            put("body", body)
        })
    }

    fun loadAll(limit: Int): List<Item> =
        readableDatabase.query("outbox", arrayOf("id", "msg_id", "sender", "body"), null, null,
            null, null, "id", limit.toString()).use { c ->
            generateSequence {
                if (c.moveToNext()) Item(c.getLong(0), c.getString(1), c.getString(2), c.getString(3))
                else null
            }.toList()
        }

    fun remove(ids: List<Long>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { db.delete("outbox", "id=?", arrayOf(it.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun size(): Int = DatabaseUtils.queryNumEntries(readableDatabase, "outbox").toInt()
}
