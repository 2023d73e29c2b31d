/*
 * Holds a Bloom filter parsed from a binary bundle and tests 32-byte digests against it with
 * double hashing. parse checks a 14-byte header and keeps the remaining bytes as the bit array.
 * maybeContains derives k bit positions from the digest's first two little-endian 64-bit words.
 */
package ai.cyber3.engine

class BloomFilter private constructor(
    private val k: Int,
    private val m: ULong,
    private val bits: ByteArray,
    val n: Int,
) {
    /** digest = SHA-256 al indicatorului normalizat (32 bytes). */
    fun maybeContains(digest: ByteArray): Boolean {
        // Digest bytes 0–7 give the start index and bytes 8–15 the stride, so the digest needs at
        // least 16 bytes.
        val h1 = leULong(digest, 0)
        val h2 = leULong(digest, 8)
        var idx = h1 % m
        val step = h2 % m
        repeat(k) {
            if (!getBit(idx)) return false
            // Each probe moves by the stride modulo m; for example, with m=100, a start of 7 and a
            // step of 30, it probes 7, 37, 67, 97 and 27.
            idx = (idx + step) % m
        }
        return true
    }

    private fun getBit(bit: ULong): Boolean {
        val byteIdx = (bit / 8u).toInt()
        val bitIdx = (bit % 8u).toInt()
        return ((bits[byteIdx].toInt() ushr bitIdx) and 1) == 1
    }

    companion object {
        /** Parsează blob-ul bundle: header C3BF + bit array. Aruncă excepție dacă e invalid. */
        fun parse(blob: ByteArray): BloomFilter {
            require(blob.size >= 14) { "bundle prea mic" }
            require(
                blob[0] == 'C'.code.toByte() && blob[1] == '3'.code.toByte() &&
                blob[2] == 'B'.code.toByte() && blob[3] == 'F'.code.toByte()
            ) { "magic invalid" }
            require(blob[4].toInt() == 1) { "versiune bundle nesuportată" }
            // Header layout: byte 5 holds k as an unsigned value, bytes 6–9 hold m and bytes 10–13
            // hold n, both little-endian.
            val k = blob[5].toInt() and 0xFF
            val m = leUInt32(blob, 6)
            val n = leUInt32(blob, 10).toInt()
            val bits = blob.copyOfRange(14, blob.size)
            return BloomFilter(k, m, bits, n)
        }

        private fun leULong(b: ByteArray, off: Int): ULong {
            var v = 0uL
            for (i in 0 until 8) {
                v = v or ((b[off + i].toULong() and 0xFFuL) shl (8 * i))
            }
            return v
        }

        private fun leUInt32(b: ByteArray, off: Int): ULong {
            var v = 0uL
            for (i in 0 until 4) {
                v = v or ((b[off + i].toULong() and 0xFFuL) shl (8 * i))
            }
            return v
        }
    }
}
