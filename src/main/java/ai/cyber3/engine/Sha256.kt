package ai.cyber3.engine

expect fun sha256(data: ByteArray): ByteArray

/** Conversie hex a digest-ului (expect/actual sha256 e în fiecare target). */
fun ByteArray.toHexLower(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        val v = b.toInt() and 0xFF
        // Each byte becomes exactly two lowercase digits, so a 32-byte digest gives 64 characters.
        sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0xF])
    }
    return sb.toString()
}
