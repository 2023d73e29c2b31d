package ai.cyber3.engine

/**
 * Verifică local (bloom) + la edge (lookup pe bucket).
 * Către edge se trimite doar prefixul de 4 hex al digest-ului, nu indicatorul.
 */
class ThreatEngine(private val edge: EdgeApi) {
    /**
     * These two fields are written separately, so a concurrent reader can see a new filter with
     * the previous version.
     */
    private var bloom: BloomFilter? = null
    private var loadedVersion: String? = null

    val isReady: Boolean get() = bloom != null
    val indicatorCount: Int get() = bloom?.n ?: 0
    val version: String? get() = loadedVersion

    fun loadBundle(bytes: ByteArray, version: String) {
        bloom = BloomFilter.parse(bytes)
        loadedVersion = version
    }

    /** Descarcă bundle dacă manifest.version diferă de knownVersion; verifică SHA-256.
     *  Întoarce bytes+version ca persistența offline să fie făcută extern. */
    suspend fun refreshIfNewer(knownVersion: String?): BundleData? {
        val m = edge.fetchManifest()
        // Equality only; an older manifest version still triggers a download.
        if (m.version == knownVersion) return null
        val bytes = edge.downloadBundle()
        // The hash is checked before parsing, so a mismatched bundle never replaces the loaded
        // filter.
        check(sha256(bytes).toHexLower() == m.bundleSha256) { "bundle SHA-256 mismatch" }
        loadBundle(bytes, m.version)
        return BundleData(bytes, m.version)
    }

    class BundleData(val bytes: ByteArray, val version: String)

    /** Reîmprospătează față de versiunea încărcată; true dacă s-a încărcat un bundle nou. */
    suspend fun sync(): Boolean = refreshIfNewer(loadedVersion) != null

    /** Verifică un indicator. SHA-256 + test local în bloom, apoi bucket-lookup la edge. */
    suspend fun check(type: IndicatorType, value: String): Verdict {
        val norm = Normalizer.normalize(type, value)
            ?: return Verdict(false, VerdictSource.LOCAL_BLOOM, "")
        val b = bloom ?: error("bundle neîncărcat — apelează sync()/loadBundle() întâi")
        val digest = sha256(norm.encodeToByteArray())
        // A bloom negative is definitive, so only possible matches reach the edge.
        if (!b.maybeContains(digest)) return Verdict(false, VerdictSource.LOCAL_BLOOM, norm)
        val hex = digest.toHexLower()
        // Only four hex characters, 65536 buckets, leave the device; the full digest is matched
        // locally against the returned list.
        val bucket = edge.lookup(hex.substring(0, 4))
        return Verdict(hex in bucket, VerdictSource.EDGE_LOOKUP, norm)
    }
}
