/*
 * Turns a raw indicator into a canonical lowercase string for its type, or null if nothing
 * remains, so equal indicators hash the same.
 */
package ai.cyber3.engine

object Normalizer {
    fun normalize(type: IndicatorType, value: String): String? {
        var s = value.trim().lowercase()
        if (s.isEmpty()) return null
        when (type) {
            IndicatorType.PHONE -> {
                val hasPlus = s.startsWith("+")
                // Keeps only digits and restores a leading plus, so "+1 (23) 4" becomes "+1234".
                s = s.filter { it.isDigit() }
                if (hasPlus) s = "+$s"
            }
            IndicatorType.URL -> s = s.substringBefore('#')
            IndicatorType.DOMAIN -> s = s.removePrefix("http://").removePrefix("https://")
                .trimEnd('/').removePrefix("www.")
            IndicatorType.IP -> { /* doar trim + lowercase */ }
            IndicatorType.HASH -> s = s.filter { it in "0123456789abcdef" }
        }
        return s.ifEmpty { null }
    }
}
