/*
 * Stand-in for the budget site, which can't be had here: a small JDK HTTP server on localhost
 * that takes what BudgetApi.send posts to /api/messages. It answers 429 while busy, refuses a wrong
 * sync key with 401, remembers the message ids it has taken (a repeat comes back as already there),
 * reads amount, payee and account from each body with the app's own parser, and answers one
 * outcome per message.
 * Run alone: BudgetSite [port] [key], by default 8787 and the key "test-key".
 */
package stubs

import com.galvonex.gpayledger.core.Direction
import com.galvonex.gpayledger.core.TxnParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class BudgetSite(port: Int, private val key: String) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val seen: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
    val url get() = "http://localhost:${server.address.port}"
    @Volatile var busy = false

    init {
        server.createContext("/api/messages") { ex ->
            val (code, answer) = if (busy) {
                429 to "too many requests"
            } else if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
                401 to "unknown sync key"
            } else {
                val messages = JSONObject(ex.requestBody.readBytes().decodeToString()).getJSONArray("messages")
                val results = JSONArray()
                for (i in 0 until messages.length()) results.put(outcome(messages.getJSONObject(i)))
                200 to JSONObject().put("results", results).toString()
            }
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun outcome(m: JSONObject): JSONObject {
        val body = m.getString("body")
        val p = TxnParser.parseSms(m.getString("sender"), body) ?: TxnParser.parseGPay(body)
        val already = !seen.add(m.getString("id"))
        val status = if (already) "duplicate" else if (p == null) "skipped" else "recorded"
        val rupees = p?.let { it.amountPaise / 100.0 * if (it.direction == Direction.DEBIT) -1 else 1 }
        return JSONObject().put("already", already).put("status", status)
            .put("amount", rupees ?: JSONObject.NULL)
            .put("payee", p?.counterparty ?: JSONObject.NULL).put("account", p?.account ?: JSONObject.NULL)
            .put("kind", p?.direction?.name?.lowercase() ?: "message")
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val site = BudgetSite(args.getOrNull(0)?.toInt() ?: 8787, args.getOrNull(1) ?: "test-key")
    println("budget site at ${site.url}")
}
