/*
 * Turns raw Google Pay notification text or UPI bank SMS into a ParsedTxn holding an amount in
 * paise, a direction, a counterparty, an account and a 12-digit reference, or returns null when
 * the text is skipped or unclear. parseGPay and parseSms follow the same pipeline. Each replaces
 * non-breaking spaces and trims, rejects on a skip-word regex, requires an amount from
 * parseAmount, and then picks a direction from keyword regexes. Counterparty text comes from
 * after(), which cuts at the earliest COUNTERPARTY_STOPS entry, or for a GPay "<name> sent you"
 * from the text before those words, and clean() turns blank leftovers into null. The object
 * holds only regexes and lists built once, so calls do not depend on each other.
 */
package com.galvonex.gpayledger.core

import java.math.BigDecimal

/**
 * Pure-Kotlin parsing of Google Pay notifications and UPI bank SMS into a structured
 * transaction. No Android dependencies, so it is directly unit-testable on the JVM.
 *
 * Philosophy: be strict. Anything that is not a clean, confident debit/credit is
 * dropped (returns null) rather than emitted with a guessed amount or direction.
 */
object TxnParser {

    val GPAY_PACKAGES = setOf(
        "com.google.android.apps.nbu.paisa.user",   // Google Pay
        "com.google.android.apps.walletnfcrel",      // Google Wallet
    )

    /**
     * Group 1 captures digits with optional thousands commas and at most two decimals. Only the
     * first currency-prefixed number is used, so in "Rs 150 debited, Avl Bal Rs 9,000" the amount
     * is 150.
     */
    private val AMOUNT = Regex(
        """(?:₹|Rs\.?|INR)\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""",
        RegexOption.IGNORE_CASE
    )
    /**
     * The first standalone run of exactly 12 digits is taken as the reference. The \b anchors stop
     * it from matching inside a longer digit string.
     */
    private val UPI_REF = Regex("""\b(\d{12})\b""")

    // Last-4 of an account/card: "A/c ...XX1234", "a/c no 4321", "ending with 1234".
    private val LAST4 = Regex(
        """(?:a/c|acct|account|card|a/c no)\.?\s*(?:no\.?|number)?\s*(?:ending\s*(?:in|with)?\s*)?(?:[Xx*]+\s*)?(\d{4})\b""",
        RegexOption.IGNORE_CASE
    )

    // ---- Google Pay ("You paid ... to ...") ----
    // Note: "successful" alone is NOT a skip word.
    // Skip failures, pending reminders, requests, rewards, offers, expiries.
    private val GPAY_SKIP = Regex(
        """\b(failed|failure|pending|processing|declined|request(?:ed|ing|s)?|remind(?:er)?|cashback|reward|scratch|offer|expired|unsuccessful|could not|couldn't)\b""",
        RegexOption.IGNORE_CASE
    )
    private val GPAY_DEBIT = Regex("""\b(paid|sent|payment of|you paid|debited)\b""", RegexOption.IGNORE_CASE)
    private val GPAY_CREDIT = Regex("""\b(received|credited|refund(?:ed)?|got)\b""", RegexOption.IGNORE_CASE)
    // "Ravi sent you ₹50" / "Ravi paid you ₹50": someone else paid, so it is incoming.
    private val GPAY_INCOMING = Regex("""\b(?:has\s+)?(?:sent|paid)\s+you\b""", RegexOption.IGNORE_CASE)

    // ---- Bank UPI SMS ----
    // Skip AutoPay/mandate notices: "EMI due ... will be debited", "mandate created",
    // "AutoPay set", plus failures/pending/requests/OTP.
    private val SMS_SKIP = Regex(
        """\b(OTP|one time password|will be debited|is due|due on|EMI due|failed|declined|unsuccessful|requested|request|has requested|login|mandate created|autopay set)\b""",
        RegexOption.IGNORE_CASE
    )
    private val SMS_UPI = Regex("""\b(UPI|VPA|@[a-z]{2,})\b""", RegexOption.IGNORE_CASE)
    private val SMS_DEBIT = Regex("""\b(debited|sent|paid|withdrawn|spent|purchase|dr)\b""", RegexOption.IGNORE_CASE)
    private val SMS_CREDIT = Regex("""\b(credited|received|deposited|reversed|refund(?:ed)?|cr)\b""", RegexOption.IGNORE_CASE)

    // Words/punctuation that signal the counterparty phrase is over and clause/boilerplate
    // starts. Covers "…to <name> on 12-07-25. Info: UPI/P2A/4125/<name>/…"
    // and "…to <name> using 7523 UPI Ref No. 123…" as well.
    private val COUNTERPARTY_STOPS = listOf(
        " using ", " via ", " on ", " with ", " for ", " is ", " has ", " was ", " successful",
        " upi", " ref", " rrn", " txn", " transaction", " info", " avl", " bal",
        " if ", " not you", " call ", " sms ", " dial ", " -", " |",
        "(", ".", ",", ";", "\n", "₹", " rs", " inr"
    )

    // Sender-ID substrings mapped to a bank code; the first match wins.
    private val BANKS = listOf(
        "PNB" to "PNB", "PUNJAB" to "PNB",
        "HDFC" to "HDFC",
        "AIRBNK" to "APB", "AIRTEL" to "APB", "APBL" to "APB",
        "BOB" to "BOB", "BARODA" to "BOB",
        "ICICI" to "ICICI",
        "SBI" to "SBI",
        "AXIS" to "AXIS",
        "KOTAK" to "KOTAK",
        "IDFC" to "IDFC",
        "YES" to "YES",
        "INDUS" to "INDUSIND",
        "FEDERAL" to "FEDERAL",
        "CANARA" to "CANARA",
        "UNION" to "UNION",
        "PAYTM" to "PAYTM"
    )

    fun isGPayPackage(pkg: String?): Boolean = pkg != null && pkg in GPAY_PACKAGES

    fun parseGPay(text: String): ParsedTxn? {
        val t = text.replace('\u00A0', ' ').trim()
        if (t.isEmpty() || GPAY_SKIP.containsMatchIn(t)) return null
        val amount = parseAmount(t) ?: return null
        // "sent you"/"paid you" is CREDIT. Otherwise credit is chosen only when no debit word
        // appears, so "You paid ₹50, refund received" counts as DEBIT.
        val incoming = GPAY_INCOMING.find(t)
        val direction = when {
            incoming != null -> Direction.CREDIT
            GPAY_CREDIT.containsMatchIn(t) && !GPAY_DEBIT.containsMatchIn(t) -> Direction.CREDIT
            GPAY_DEBIT.containsMatchIn(t) -> Direction.DEBIT
            GPAY_CREDIT.containsMatchIn(t) -> Direction.CREDIT
            else -> return null
        }
        // Google Pay notifications carry no account; leave it null.
        val kw = if (direction == Direction.DEBIT) " to " else " from "
        // The counterparty is the sender named before "sent you", else read after " to " for
        // debits and after " from " for credits.
        return ParsedTxn(
            amountPaise = amount,
            direction = direction,
            counterparty = incoming?.let { m -> t.substring(0, m.range.first).lines().lastOrNull { it.isNotBlank() } }
                ?.let { clean(it) } ?: after(t, kw),
            account = null,
            upiRef = UPI_REF.find(t)?.groupValues?.get(1),
            source = Source.GPAY
        )
    }

    fun parseSms(sender: String?, body: String): ParsedTxn? {
        val t = body.replace('\u00A0', ' ').trim()
        if (t.isEmpty() || SMS_SKIP.containsMatchIn(t)) return null
        if (!SMS_UPI.containsMatchIn(t)) return null
        val amount = parseAmount(t) ?: return null
        val direction = when {
            // Debit is tested first, so a body with both "debited" and "credited" becomes DEBIT.
            // The short tokens "dr" and "cr" match only as whole words.
            SMS_DEBIT.containsMatchIn(t) -> Direction.DEBIT
            SMS_CREDIT.containsMatchIn(t) -> Direction.CREDIT
            else -> return null
        }
        val bank = bankFromSender(sender)
        val last4 = LAST4.find(t)?.groupValues?.get(1)
        // The account becomes "HDFC 1234", or just the bank, or just the last four digits when the
        // other part is missing, and null when both are missing.
        val account = listOfNotNull(bank, last4).joinToString(" ").ifBlank { null }
        return ParsedTxn(
            amountPaise = amount,
            direction = direction,
            counterparty = smsCounterparty(t, direction),
            account = account,
            upiRef = UPI_REF.find(t)?.groupValues?.get(1),
            source = Source.SMS
        )
    }

    /** "₹150", "Rs 150.50", "INR 1,200" → 15000 / 15050 / 120000 (paise). */
    fun parseAmount(text: String): Long? {
        val m = AMOUNT.find(text) ?: return null
        val raw = m.groupValues[1].replace(",", "")
        // BigDecimal avoids float rounding, so "1,200.50" becomes 1200.50 and then 120050 paise.
        // Any parse exception yields null instead of throwing.
        val paise = runCatching { BigDecimal(raw).movePointRight(2).toLong() }.getOrNull() ?: return null
        // A zero amount such as "₹0" is rejected.
        return if (paise > 0) paise else null
    }

    /** "AX-HDFCBK-S" → "HDFC" */
    fun bankFromSender(sender: String?): String? {
        if (sender == null) return null
        val s = sender.uppercase()
        // The first entry whose key is a substring of the uppercased sender wins. Order therefore
        // matters when keys overlap, for example ICICI is checked before SBI.
        return BANKS.firstOrNull { s.contains(it.first) }?.second
    }

    private fun smsCounterparty(t: String, direction: Direction): String? {
        // Payee embedded in the UPI narrative: "Info: UPI/P2A/4125/<name>/…"
        Regex("""UPI/[A-Z0-9]+/\d+/([^/.\n,]+)""", RegexOption.IGNORE_CASE)
            .find(t)?.let { return clean(it.groupValues[1]) }

        // " to vpa " comes before " to " so that the word "vpa" itself is not returned. The
        // keywords are tried in order, and the first one that yields non-blank text wins.
        val keywords = if (direction == Direction.DEBIT)
            listOf(" to vpa ", " to ", " towards ", " at ")
        else
            listOf(" from vpa ", " from ", " by ")
        for (kw in keywords) {
            after(t, kw)?.let { return it }
        }
        return null
    }

    /** Text after the first occurrence of `keyword` (case-insensitive), cut at the next separator. */
    private fun after(t: String, keyword: String): String? {
        // Indices found on the lowercased copy are used to slice the original text, which keeps
        // the counterparty's case. This holds as long as lowercase() leaves every character's
        // position unchanged.
        val lower = t.lowercase()
        val i = lower.indexOf(keyword)
        if (i < 0) return null
        val start = i + keyword.length
        var end = t.length
        // The end is the earliest stop at or after start. For example, "to Shop A on 12-07" is cut
        // at " on " and gives "Shop A".
        for (stop in COUNTERPARTY_STOPS) {
            val j = lower.indexOf(stop, start)
            if (j in start until end) end = j
        }
        return clean(t.substring(start, end))
    }

    /**
     * Leading and trailing spaces and trailing punctuation are removed. A blank result becomes
     * null, so callers treat it as no counterparty.
     */
    private fun clean(s: String): String? {
        val v = s.trim()
            .trimEnd('.', ',', ':', '-', '!', ' ')
            .trim()
        return v.ifBlank { null }
    }
}
