/*
 * Scores a message for scam signs using only in-memory data. analyze takes the raw text,
 * indicators already extracted by the engine and an optional known-threat match, and collects
 * localized reasons and machine tags in insertion-ordered sets. The text is matched against
 * urgency and payment keyword lists. Domains are checked for brand look-alikes, risky TLDs and
 * punycode, and URLs for bare-IP hosts and an @ in the authority. The verdict depends only on the
 * threat match and on how many distinct reasons were gathered.
 */
package ai.cyber3.app

import ai.cyber3.engine.IndicatorType
import android.content.Context

/**
 * Combină indicatorii extrași cu euristici anti-phishing.
 * Totul rulează local; niciun conținut nu părăsește dispozitivul.
 */
class ScamAnalyzer(private val ctx: Context) {

    /**
     * Reasons and tags keep the order in which the checks fired, with duplicates already removed.
     */
    data class Result(
        val verdict: Verdict,
        val reasons: List<String>,
        val tags: List<String>,
    )

    fun analyze(
        text: String,
        indicators: List<Pair<IndicatorType, String>>,
        iocValue: String?,
    ): Result {
        /**
         * The sets drop repeats, so several domains sharing one risky TLD add a single reason,
         * while reasons built with different arguments count separately.
         */
        val reasons = LinkedHashSet<String>()
        val tags = LinkedHashSet<String>()

        if (iocValue != null) {
            reasons += ctx.getString(R.string.reason_ioc)
            tags += "known_threat"
        }

        val lower = text.lowercase()
        /**
         * Keywords match as substrings of the lowercased text, so a keyword inside a longer word
         * also counts. Only the first urgency hit in list order is reported.
         */
        URGENCY.firstOrNull { lower.contains(it) }?.let {
            reasons += ctx.getString(R.string.reason_urgency, it)
            tags += "urgency"
        }
        if (PAYMENT.any { lower.contains(it) }) {
            reasons += ctx.getString(R.string.reason_payment)
            tags += "payment_request"
        }

        /**
         * Domains are lowercased and deduplicated; URLs are only lowercased, and the reason sets
         * absorb any repeated findings.
         */
        val domains = indicators.filter { it.first == IndicatorType.DOMAIN }
            .map { it.second.lowercase() }.distinct()
        val urls = indicators.filter { it.first == IndicatorType.URL }.map { it.second.lowercase() }

        for (d in domains) {
            brandImpersonated(d)?.let {
                reasons += ctx.getString(R.string.reason_brand, it)
                tags += "brand_impersonation:$it"
            }
            // A domain with no dot yields an empty TLD, which is never in RISKY_TLD;
            // "login.example.tk" yields "tk".
            val tld = d.substringAfterLast('.', "")
            if (tld in RISKY_TLD) {
                reasons += ctx.getString(R.string.reason_tld, tld)
                tags += "risky_tld:$tld"
            }
            if (d.startsWith("xn--") || d.contains(".xn--")) {
                reasons += ctx.getString(R.string.reason_punycode)
                tags += "punycode"
            }
        }
        for (u in urls) {
            if (IP_URL.containsMatchIn(u)) {
                reasons += ctx.getString(R.string.reason_ip_url)
                tags += "ip_url"
            }
            val afterScheme = u.substringAfter("://", "")
            val authority = afterScheme.substringBefore('/')
            if (authority.contains('@')) {
                reasons += ctx.getString(R.string.reason_at_url)
                tags += "at_trick"
            }
        }

        /**
         * A known-threat match is always DANGER. Otherwise two distinct reasons, such as urgency
         * plus payment, give DANGER and one gives SUSPECT.
         */
        val verdict = when {
            iocValue != null -> Verdict.DANGER
            reasons.size >= 2 -> Verdict.DANGER
            reasons.isNotEmpty() -> Verdict.SUSPECT
            else -> Verdict.SAFE
        }
        return Result(verdict, reasons.toList(), tags.toList())
    }

    /** Detectează domenii care imită o marcă: eticheta principală scrisă în leetspeak sau marca folosită ca subdomeniu. */
    private fun brandImpersonated(domain: String): String? {
        val labels = domain.split('.')
        if (labels.size < 2) return null
        // Under a two-part country suffix such as "co.uk" or "com.ro" the second-level label is
        // the third from the end.
        val cut = if (labels.size > 2 && labels.last().length == 2 &&
            labels[labels.size - 2] in SECOND_LEVEL) 3 else 2
        // For "paypal.com.ro", cut is 3, sld is "paypal" and restLabels is empty. For
        // "paypal.secure-login.com", sld is "secure-login" and restLabels is ["paypal"].
        val sld = labels[labels.size - cut]
        val restLabels = labels.dropLast(cut)
        for (brand in BRANDS) {
            // The main label counts only if it differs from the brand yet normalizes to it, so
            // "paypal" passes but "paypa1" is flagged. Subdomain matches need brands of four or
            // more letters, which keeps "ing" or "ups" off ordinary labels.
            if (sld != brand && deleet(sld) == brand) return brand
            if (brand.length >= 4) {
                for (l in restLabels) {
                    if (deleet(l) == brand) return brand
                }
            }
        }
        return null
    }

    /** Normalizează leetspeak (micr0soft -> microsoft), apoi păstrează doar litere și cifre. */
    private fun deleet(s: String): String =
        s.lowercase().map {
            // "@" and "$" are mapped before non-alphanumerics are dropped, so "p@ypal" and
            // "pay-pal" both become "paypal".
            when (it) {
                '0' -> 'o'; '1' -> 'i'; '3' -> 'e'; '4' -> 'a'; '5' -> 's'
                '7' -> 't'; '@' -> 'a'; '$' -> 's'; else -> it
            }
        }.joinToString("").filter { it.isLetterOrDigit() }

    private companion object {
        /**
         * The pattern is unanchored and does not bound octet values; any http(s) host of four
         * dotted digit groups matches.
         */
        val IP_URL = Regex("https?://\\d{1,3}(\\.\\d{1,3}){3}")
        /**
         * When one of these sits before a two-letter final label, the brand label moves one place
         * left.
         */
        val SECOND_LEVEL = setOf("co", "com", "net", "org", "gov", "edu", "ac")
        val RISKY_TLD = setOf(
            "tk", "ml", "ga", "cf", "gq", "top", "xyz", "click", "country", "kim",
            "work", "zip", "mov", "rest", "fit", "loan", "racing", "review", "stream",
        )
        val BRANDS = setOf(
            "paypal", "google", "apple", "icloud", "microsoft", "outlook", "amazon",
            "netflix", "facebook", "instagram", "whatsapp", "revolut", "binance", "coinbase",
            "ing", "bcr", "brd", "raiffeisen", "bancatransilvania", "emag",
            "olx", "dhl", "fedex", "ups", "posta", "fancourier", "sameday",
        )
        val URGENCY = listOf(
            "urgent", "imediat", "acum", "cont blocat", "cont suspendat", "verifică", "verifica",
            "expiră", "expira", "ultima șansă", "ultima sansa", "ai câștigat", "ai castigat",
            "premiu", "colet", "livrare", "suspended", "verify now", "act now", "winner", "prize",
        )
        /**
         * Trailing spaces in "pay " and "pin " make those entries match only when a space follows.
         */
        val PAYMENT = listOf(
            "card", "cvv", "iban", "plătește", "plateste", "plata", "payment", "pay ", "taxă",
            "taxa", "transfer", "parolă", "parola", "password", "pin ", "cont bancar", "seed", "wallet",
        )
    }
}
