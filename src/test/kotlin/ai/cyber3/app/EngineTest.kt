package ai.cyber3.app

import ai.cyber3.engine.BloomFilter
import ai.cyber3.engine.EdgeApi
import ai.cyber3.engine.IndicatorType
import ai.cyber3.engine.Manifest
import ai.cyber3.engine.Normalizer
import ai.cyber3.engine.ThreatEngine
import ai.cyber3.engine.VerdictSource
import ai.cyber3.engine.sha256
import ai.cyber3.engine.toHexLower
import ai.cyber3.stub.EdgeStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {
    /** An edge answering from the given bundle, counting what it is asked. */
    private class Edge(val bundle: ByteArray, var sha: String = sha256(bundle).toHexLower(), var version: String = "1") : EdgeApi {
        val lookups = mutableListOf<String>()
        var downloads = 0
        override suspend fun fetchManifest() = Manifest(version, 0, sha, "k")
        override suspend fun downloadBundle(): ByteArray { downloads++; return bundle }
        override suspend fun lookup(prefix4: String): List<String> {
            lookups += prefix4
            return listOf(sha256("colet-posta-ro.top".encodeToByteArray()).toHexLower())
        }
    }

    @Test fun bundleParseRejectsShortBadMagicAndUnknownVersion() {
        val good = EdgeStandIn.bundle()
        assertEquals(9, BloomFilter.parse(good).n)
        for (bad in listOf(good.copyOf(13), good.copyOf().also { it[0] = 'X'.code.toByte() }, good.copyOf().also { it[4] = 2 }))
            assertThrows(IllegalArgumentException::class.java) { BloomFilter.parse(bad) }
    }

    @Test fun normalizerRulesPerType() {
        assertEquals("+40721000", Normalizer.normalize(IndicatorType.PHONE, " +40 (721) 000 "))
        assertEquals("0721000", Normalizer.normalize(IndicatorType.PHONE, "0721-000"))
        assertNull(Normalizer.normalize(IndicatorType.PHONE, "(-)"))
        assertEquals("http://x.ro/a?b=c", Normalizer.normalize(IndicatorType.URL, "HTTP://X.ro/A?b=C#top"))
        assertEquals("exemplu.ro", Normalizer.normalize(IndicatorType.DOMAIN, "https://www.Exemplu.RO/"))
        assertEquals("abcd12", Normalizer.normalize(IndicatorType.HASH, "AB:CD-12"))
        assertEquals("2001:db8::1", Normalizer.normalize(IndicatorType.IP, " 2001:DB8::1 "))
        assertNull(Normalizer.normalize(IndicatorType.DOMAIN, "   "))
    }

    @Test fun engineRefusesABundleWithAnotherDigestAndKeepsTheLoadedOne() = runBlocking {
        val edge = Edge(EdgeStandIn.bundle())
        val engine = ThreatEngine(edge)
        assertEquals("1", engine.refreshIfNewer(null)!!.version)
        assertNull(engine.refreshIfNewer("1"))
        assertEquals(1, edge.downloads)
        edge.version = "2"; edge.sha = "00".repeat(32)
        assertThrows(IllegalStateException::class.java) { runBlocking { engine.sync() } }
        assertEquals("1", engine.version)
        assertTrue(engine.check(IndicatorType.DOMAIN, "colet-posta-ro.top").malicious)
    }

    @Test fun aLocalMissNeverAsksTheEdgeAndAHitSendsOnlyAPrefix() = runBlocking {
        val edge = Edge(EdgeStandIn.bundle())
        val engine = ThreatEngine(edge).apply { loadBundle(edge.bundle, "1") }
        val miss = engine.check(IndicatorType.DOMAIN, "exemplu-curat.ro")
        assertEquals(VerdictSource.LOCAL_BLOOM, miss.source)
        assertFalse(miss.malicious)
        assertTrue(edge.lookups.isEmpty())
        val hit = engine.check(IndicatorType.DOMAIN, "www.Colet-Posta-RO.top")
        assertEquals(VerdictSource.EDGE_LOOKUP, hit.source)
        assertTrue(hit.malicious)
        assertEquals(listOf(sha256("colet-posta-ro.top".encodeToByteArray()).toHexLower().take(4)), edge.lookups)
    }
}
