package com.galvonex.gpayledger.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Extracts a transaction from the text the payment app shows on screen: the
 * success toast ("You paid Rs.100 to Rivo") or the UPI receipt page (To/From,
 * UPI transaction ID, date & time). Returns null unless there are one or two
 * distinct amounts, a direction, no failure wording, and either a success cue
 * or a UPI transaction ID.
 */
object ScreenParser {

    data class Result(val txn: ParsedTxn, val ts: Long, val kind: Kind) {
        // A UPI ref identifies the payment on its own; otherwise amount,
        // direction, counterparty and the minute bucket do.
        val fingerprint get() = txn.upiRef
            ?: "${txn.amountPaise}|${txn.direction}|${txn.counterparty ?: ""}|${ts / 60000}"
    }

    // DETAIL: a receipt page showing both a UPI transaction ID and a timestamp.
    // SUCCESS: any other accepted capture.
    enum class Kind { SUCCESS, DETAIL }

    val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    private val SPACES = Regex("""[\s\u00A0\u2000-\u200B\u202F\u205F\u3000\u00AD]+""")
    private val MULTI_SPACE = Regex(" {2,}")
    // Google Pay's receipt shows the UPI transaction ID in digit-grouped chunks
    // ("6064 0201 61 15"); un-group chunk runs before matching so the ref is whole.
    private val SPACED_DIGITS = Regex("""\d{1,4}(?: \d{2,4})+""")
    private const val AMT = """(?:₹|Rs\.?|INR)\s*[0-9][0-9,]*(?:\.[0-9]{1,2})?"""
    private val AMOUNT_ONLY = Regex("""^(?:₹|Rs\.?|INR)\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)$""", RegexOption.IGNORE_CASE)
    private val AMOUNT_IN = Regex("""(?:₹|Rs\.?|INR)\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE)

    private val NOT_THE_AMOUNT = Regex(
        """\b(fee|cashback|reward|balance|limit|bal|save|saved|earn|offer|upto|up to|discount|coupon|back)\b""",
        RegexOption.IGNORE_CASE,
    )

    // Any of these on a short line rejects the capture outright.
    private val FAIL = Regex(
        "\\b(failed|failure|declined|pending|processing|unsuccessful|could not|" +
            "couldn't|cancel+ed|expired|reversed|refund initiated|" +
            "money will be refunded|in progress)\\b",
        RegexOption.IGNORE_CASE,
    )

    // A line that is nothing but a success word (optionally with trailing
    // punctuation) counts as a success cue.
    private val SUCCESS_WORD = Regex(
        """^(completed|successful|success|payment successful|payment completed|transaction successful|paid|received|sent)\s*[.!]?$""",
        RegexOption.IGNORE_CASE,
    )

    private val DEBIT_INLINE =
        Regex("""^(?:you\s+)?(?:paid|sent|payment)(?:\s+$AMT)?\s+to\s+(.+)$""", RegexOption.IGNORE_CASE)
    private val CREDIT_INLINE =
        Regex("""^(?:you\s+)?(?:received|got|refund(?:ed)?)(?:\s+$AMT)?\s+from\s+(.+)$""", RegexOption.IGNORE_CASE)

    private val DEBIT_WORD = Regex("""^(?:you\s+)?(?:paid|sent|payment)(?:\s+$AMT)?\s*$""", RegexOption.IGNORE_CASE)
    private val CREDIT_WORD =
        Regex("""^(?:you\s+)?(?:received|got|refund(?:ed)?)(?:\s+$AMT)?\s*$""", RegexOption.IGNORE_CASE)
    private val TO_LABEL = Regex("""^(?:paid\s+to|sent\s+to|transfer(?:red)?\s+to|payment\s+to|you\s+paid(?:\s+to)?|to)\s*:?$""", RegexOption.IGNORE_CASE)
    private val FROM_LABEL = Regex("""^(?:(?:you\s+)?received|got)(?:\s+$AMT)?\s+from\s*:?$|^(?:from|payer)\s*:?$""", RegexOption.IGNORE_CASE)
    private val HEADER = Regex("""^(to|from)\s+([^:].*)$""", RegexOption.IGNORE_CASE)
    // Labels after which the payment account is shown.
    private val ACCOUNT_LABEL = Regex("""^(?:paid\s+from|pay\s+from|debited\s+from|credited\s+to|payment\s+method|paid\s+using|using|bank\s+account|account|from|to)\s*:?$""", RegexOption.IGNORE_CASE)
    private val ACCOUNT_INLINE = Regex("""^(?:paid\s+from|pay\s+from|debited\s+from|credited\s+to|payment\s+method|paid\s+using|using)\s*:?\s+(.+)$""", RegexOption.IGNORE_CASE)
    private val VPA = Regex("""([A-Za-z0-9.\-_]{2,256}@[A-Za-z][A-Za-z.]{1,63})""", RegexOption.IGNORE_CASE)
    private val UPI_LABEL = Regex("""^upi\s+(?:transaction|txn|ref(?:erence)?)\s*(?:id|no\.?|number)?\s*:?$""", RegexOption.IGNORE_CASE)
    private val UPI_INLINE = Regex("""upi\s+(?:transaction|txn|ref(?:erence)?)\s*(?:id|no\.?|number)?\s*:?\s*(\d{12})\b""", RegexOption.IGNORE_CASE)
    private val TWELVE = Regex("""^\s*(\d{12})\s*$""")
    private val MASKED = Regex("""(?:a/c\b(?:\s+no\.?\s*:?)?|ac|account|\*\*|xx)?\s*(?:[x*•]{4,}|\bxx\d{2,4}\b)\s*(\d{3,4})\b""", RegexOption.IGNORE_CASE)
    private val BANK_WORD = Regex("""\b(bank|a/c|account|••|\*\*|xx\d{4})""", RegexOption.IGNORE_CASE)

    // Receipt timestamps, IST.
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    private val DATE_DMY =
        Regex("""\b(\d{1,2})-([A-Za-z]{3,9})(?:-(\d{2,4}))?[, ]{1,5}(\d{1,2}):(\d{2})\s*([ap])\.?m?\.?""", RegexOption.IGNORE_CASE)
    private val DATE_MDY =
        Regex("""\b([A-Za-z]{3})\s+(\d{1,2})(?:,\s*(\d{4}))?[, ]{1,5}(\d{1,2}):(\d{2})\s*([ap])\.?m?\.?""", RegexOption.IGNORE_CASE)
    private val DATE_REL =
        Regex("""\b(today|yesterday)(?:,|\s+at)?\s*(\d{1,2}):(\d{2})\s*([ap])\.?m?\.?""", RegexOption.IGNORE_CASE)
    private val TIME_ONLY =
        Regex("""^(\d{1,2}):(\d{2})\s*([ap])\.?m?\.?$""", RegexOption.IGNORE_CASE)

    // A counterparty name ends at the first of these (when not at the start).
    private val COUNTERPARTY_STOPS =
        listOf(" using ", " via ", " from ", " with ", " on ", " at ", " for ", " - ", " · ", " | ", "(", "\n")

    fun parse(texts: List<String>, now: Long = System.currentTimeMillis()): Result? {
        val lines = texts.asSequence()
            .flatMap { it.split('\n').asSequence().map { l -> SPACES.replace(l, " ") } }
            .map { MULTI_SPACE.replace(it.trim(), " ") }
            .filter { it.isNotEmpty() }
            // Collapse a digit-grouped UPI txn ID back to one token.
            .map { if (SPACED_DIGITS.matches(it)) it.replace(" ", "") else it }
            .toList()
        if (lines.isEmpty()) return null

        val standalone = lines.mapNotNull { AMOUNT_ONLY.find(it)?.let { m -> paise(m.groupValues[1]) } }
            .filter { it > 0 }
        // Inline amounts come only from direction/label lines that don't name
        // fees, cashback, limits and the like.
        val inlineAmounts = lines
            .filter {
                !NOT_THE_AMOUNT.containsMatchIn(it) && (DEBIT_INLINE.matches(it) || CREDIT_INLINE.matches(it) ||
                    DEBIT_WORD.matches(it) || CREDIT_WORD.matches(it) || TO_LABEL.matches(it) || FROM_LABEL.matches(it))
            }
            .mapNotNull { AMOUNT_IN.find(it)?.let { m -> paise(m.groupValues[1]) } }
            .filter { it > 0 }
        val amounts = (standalone + inlineAmounts).distinct()
        if (amounts.isEmpty() || amounts.size > 2) return null
        val amount = standalone.firstOrNull() ?: inlineAmounts.first()

        var direction: Direction? = null
        var counterparty: String? = null
        var labelSuccess = false
        for ((i, l) in lines.withIndex()) {
            val inline = DEBIT_INLINE.find(l)
            if (inline != null && direction == null) {
                direction = Direction.DEBIT; counterparty = cleanName(inline.groupValues[1]); labelSuccess = true
            }
            val inlineC = CREDIT_INLINE.find(l)
            if (inlineC != null && direction == null) {
                direction = Direction.CREDIT; counterparty = cleanName(inlineC.groupValues[1]); labelSuccess = true
            }
            if (direction == null && DEBIT_WORD.matches(l)) direction = Direction.DEBIT
            if (direction == null && CREDIT_WORD.matches(l)) direction = Direction.CREDIT

            if (counterparty == null) {
                val next = lines.getOrNull(i + 1) ?: continue
                if (AMOUNT_ONLY.matches(next) || looksLikeAccount(next)) continue
                if (TO_LABEL.matches(l) && direction != Direction.CREDIT) {
                    counterparty = cleanName(next)
                    if (l.lowercase().let { it.startsWith("paid") || it.startsWith("you paid") || it.startsWith("sent") }) {
                        direction = Direction.DEBIT; labelSuccess = true
                    }
                } else if (FROM_LABEL.matches(l) && (direction == Direction.CREDIT ||
                        l.lowercase().let { it.startsWith("received") || it.startsWith("you received") })) {
                    counterparty = cleanName(next); direction = Direction.CREDIT; labelSuccess = true
                }
            }
        }

        if (direction == null) {
            val head = lines.firstNotNullOfOrNull { HEADER.find(it) }
            if (head != null) {
                direction = if (head.groupValues[1].equals("to", true)) Direction.DEBIT else Direction.CREDIT
                if (counterparty == null) counterparty = cleanName(head.groupValues[2])
            }
        }
        val dir = direction ?: return null

        // A counterparty given as a UPI handle is shown by the name derived from it.
        var vpa: String? = lines.firstNotNullOfOrNull { VPA.find(it)?.groupValues?.get(1) }?.lowercase()
        if (counterparty != null && VPA.matches(counterparty)) {
            val v = counterparty.lowercase()
            vpa = vpa ?: v
            counterparty = nameFromVpa(v) ?: v
        }
        if (counterparty == null && vpa != null) counterparty = nameFromVpa(vpa) ?: vpa

        // Long lines may carry failure words as data and must not veto the page.
        val shortLines = lines.filter { it.length <= 48 }
        if (shortLines.any { FAIL.containsMatchIn(it) }) return null

        val success = labelSuccess || shortLines.any { SUCCESS_WORD.matches(it) }

        var upiRef: String? = null
        for ((i, l) in lines.withIndex()) {
            UPI_INLINE.find(l)?.let { upiRef = it.groupValues[1] }
            if (upiRef == null && UPI_LABEL.matches(l)) {
                lines.getOrNull(i + 1)?.let { n -> if (TWELVE.matches(n)) upiRef = n }
            }
            if (upiRef != null) break
        }
        if (upiRef == null) upiRef = lines.firstOrNull { TWELVE.matches(it) }

        if (upiRef == null && !success) return null

        var account: String? = null
        for ((i, l) in lines.withIndex()) {
            ACCOUNT_INLINE.find(l)?.let { account = accountOf(it.groupValues[1]) }
            if (account == null && ACCOUNT_LABEL.matches(l)) {
                // A To/From label for the counterparty is not a payment-method label.
                val bound = (TO_LABEL.matches(l) && dir == Direction.DEBIT) ||
                    (FROM_LABEL.matches(l) && dir == Direction.CREDIT)
                lines.getOrNull(i + 1)?.takeIf { !bound && looksLikeAccount(it) }
                    ?.let { account = accountOf(it) }
            }
            if (account == null && looksLikeAccount(l)) account = accountOf(l)
            if (account != null) break
        }

        val shown = lines.firstNotNullOfOrNull { parseWhen(it, now) }
        val ts = shown ?: now
        val kind = if (upiRef != null && shown != null) Kind.DETAIL else Kind.SUCCESS
        return Result(ParsedTxn(amount, dir, counterparty, account, upiRef, Source.SCREEN, vpa), ts, kind)
    }

    private fun paise(s: String): Long = TxnParser.parseAmount("₹$s") ?: 0L

    private fun looksLikeAccount(l: String): Boolean = '@' !in l &&
        (BANK_WORD.containsMatchIn(l) || TxnParser.bankFromSender(l) != null) &&
        (MASKED.containsMatchIn(l) || Regex("""\bbank\b""", RegexOption.IGNORE_CASE).containsMatchIn(l))

    private fun accountOf(l: String): String? {
        val bank = TxnParser.bankFromSender(l)
        val last4 = MASKED.find(l)?.groupValues?.get(1)?.replace(" ", "")
        return listOfNotNull(bank, last4).joinToString(" ").ifBlank { null }
    }

    private fun cleanName(s: String): String? {
        var t = s.trim()
        val lower = t.lowercase()
        var end = t.length
        for (stop in COUNTERPARTY_STOPS) {
            val j = lower.indexOf(stop)
            if (j in 1 until end) end = j
        }
        t = t.substring(0, end).trim().trimEnd('.', ',', ':', '-').trim()
        return if (t.isNotBlank() && !AMOUNT_ONLY.matches(t)) t else null
    }

    fun nameFromVpa(vpa: String): String? {
        val local = vpa.substringBefore('@').lowercase()
        // A phone-number handle: keep the last ten digits.
        if (Regex("""^\+?\d{10,12}$""").matches(local)) return local.takeLast(10)
        val name = Regex("""^(paytmqr|paytm-|paytm\.|bharatpe\.|bharatpe|q\d+|qr\d*|upi|pay|merchant|mab\.|mab|razorpay\.|rzp\.|rpy\.|ezetap\.|pine\.|ptm\.|gpay-|phonepe\.)+""")
            .replace(local, "")
            .let { Regex("""\d{4,}$""").replace(it, "") }
            .let { Regex("""[._-]?(?:upi|payments?|collect|merchant|rzp|razorpay|billdesk|pg)$""").replace(it, "") }
            .let { Regex("""[._\-\d]+""").replace(it, " ").trim() }
        if (name.length < 2) return null
        return name.split(' ').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
    }

    fun parseWhen(l: String, now: Long): Long? {
        val today = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), IST)

        // Hour and minute from a 12-hour clock; noon when no hour is given.
        fun hm(h: String?, m: String?, ap: String?): Pair<Int, Int> {
            if (h.isNullOrEmpty()) return 12 to 0
            var hh = h.toInt()
            val a = ap?.lowercase()
            if (a == "p" && hh < 12) hh += 12
            if (a == "a" && hh == 12) hh = 0
            return hh to (m?.toIntOrNull() ?: 0)
        }

        // A date without a year that lands more than a day ahead is last year's.
        fun build(y: Int?, mo: Int, d: Int, h: String?, mi: String?, ap: String?): Long? {
            val (hh, mm) = hm(h, mi, ap)
            return runCatching {
                var z = ZonedDateTime.of(y ?: today.year, mo, d, hh, mm, 0, 0, IST)
                if (y == null && z.toInstant().toEpochMilli() > now + 86_400_000L) z = z.minusYears(1)
                z.toInstant().toEpochMilli()
            }.getOrNull()
        }

        DATE_REL.find(l)?.let { m ->
            val base: LocalDate = if (m.groupValues[1].lowercase() == "today") today.toLocalDate()
            else today.toLocalDate().minusDays(1)
            return build(base.year, base.monthValue, base.dayOfMonth,
                m.groupValues[2], m.groupValues[3], m.groupValues[4])
        }
        DATE_DMY.find(l)?.let { m ->
            val mo = MONTHS.indexOf(m.groupValues[2].lowercase().take(3)) + 1
            val d = m.groupValues[1].toInt()
            if (mo in 1..12 && d in 1..31) {
                // A two-digit year such as "25" is 2025.
                return build(m.groupValues[3].toIntOrNull()?.let { if (it < 100) it + 2000 else it }, mo, d,
                    m.groupValues[4].ifEmpty { null }, m.groupValues[5], m.groupValues[6].ifEmpty { null })
            }
        }
        DATE_MDY.find(l)?.let { m ->
            val mo = MONTHS.indexOf(m.groupValues[1].lowercase().take(3)) + 1
            val d = m.groupValues[2].toInt()
            if (mo in 1..12 && d in 1..31) {
                return build(m.groupValues[3].toIntOrNull(), mo, d, m.groupValues[4].ifEmpty { null },
                    m.groupValues[5], m.groupValues[6].ifEmpty { null })
            }
        }
        TIME_ONLY.find(l)?.let { m ->
            return build(today.year, today.monthValue, today.dayOfMonth,
                m.groupValues[1], m.groupValues[2], m.groupValues[3])
        }
        return null
    }
}
