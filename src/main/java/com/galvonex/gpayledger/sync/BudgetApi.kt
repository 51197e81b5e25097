/*
 * Client of the budget site. send posts one batch of outbox items with the sync key as JSON and
 * reads back one Outcome per item, in the same order. An HTTP error status throws HttpError; a
 * network failure throws the IOException it meets.
 */
package com.galvonex.gpayledger.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object BudgetApi {
    /** The site's address: the system property gpayledger.site, else this machine. */
    @Volatile
    var baseUrl: String = System.getProperty("gpayledger.site") ?: "http://localhost:8787"

    class HttpError(val code: Int, message: String) : IOException(message)

    class Outcome(
        val already: Boolean,
        val amount: Double?,
        val payee: String?,
        val account: String?,
        val kind: String,
        val status: String,
    )

    fun send(key: String, device: String, batch: List<Outbox.Item>): List<Outcome> {
        val messages = JSONArray()
        batch.forEach {
            messages.put(JSONObject().put("id", it.msgId).put("sender", it.sender).put("body", it.body))
        }
        val conn = URL("$baseUrl/api/messages").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $key")
            conn.outputStream.use {
                it.write(JSONObject().put("device", device).put("messages", messages).toString().toByteArray())
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                val why = conn.errorStream?.bufferedReader()?.use { it.readText() }
                throw HttpError(code, "HTTP $code: ${why?.ifBlank { null } ?: conn.responseMessage}")
            }
            val results = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                .getJSONArray("results")
            return (0 until results.length()).map {
                val o = results.getJSONObject(it)
                fun str(k: String) = if (o.isNull(k)) null else o.getString(k)
                Outcome(o.optBoolean("already"), if (o.isNull("amount")) null else o.getDouble("amount"),
                    str("payee"), str("account"), o.getString("kind"), o.getString("status"))
            }
        } finally {
            conn.disconnect()
        }
    }
}
