/*
 * Stand-in for the outside servers the app calls (edge.service.example, service.example,
 * edge.breachwatch.example, api.pwnedpasswords.com): one HTTPS server on 127.0.0.1:443, answering
 * from the data files in stubs/data. The build's hosts file and trust store point those names here.
 */
package ai.cyber3.stub

import ai.cyber3.engine.IndicatorType
import ai.cyber3.engine.Normalizer
import ai.cyber3.engine.sha256
import ai.cyber3.engine.toHexLower
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object EdgeStandIn {
    private val data = File(System.getProperty("stubs.dir", "stubs"), "data")
    private var server: HttpsServer? = null

    /** Reports received by POST /v1/report, in order. */
    val reports = mutableListOf<JSONObject>()
    /** While true every request is answered 503, as an unreachable server would fail. */
    @Volatile var down = false
    /** Requests served, by path. */
    val hits = mutableMapOf<String, Int>()

    private fun lines(name: String) = File(data, name).readLines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }

    /** SHA-256 hex digests of the normalized indicators. */
    private fun digests(): List<ByteArray> = lines("indicators.txt").mapNotNull { line ->
        val type = IndicatorType.valueOf(line.substringBefore(' ').uppercase())
        Normalizer.normalize(type, line.substringAfter(' '))?.let { sha256(it.encodeToByteArray()) }
    }.distinctBy { it.toHexLower() }

    /** C3BF bundle: magic, version 1, k, m and n little-endian, then the bits (bit i in byte i/8 at i%8). */
    fun bundle(): ByteArray {
        val ds = digests()
        val k = 7
        val m = maxOf(1024, ds.size * 20).toULong()
        val bits = ByteArray(((m + 7u) / 8u).toInt())
        for (d in ds) {
            var idx = le(d, 0, 8) % m
            val step = le(d, 8, 8) % m
            repeat(k) {
                bits[(idx / 8u).toInt()] = (bits[(idx / 8u).toInt()].toInt() or (1 shl (idx % 8u).toInt())).toByte()
                idx = (idx + step) % m
            }
        }
        val header = byteArrayOf('C'.code.toByte(), '3'.code.toByte(), 'B'.code.toByte(), 'F'.code.toByte(), 1, k.toByte()) +
            le32(m.toInt()) + le32(ds.size)
        return header + bits
    }

    private fun le(b: ByteArray, off: Int, n: Int): ULong =
        (0 until n).fold(0uL) { v, i -> v or ((b[off + i].toULong() and 0xFFuL) shl (8 * i)) }

    private fun le32(v: Int) = ByteArray(4) { (v ushr (8 * it)).toByte() }

    @Synchronized
    fun start() {
        if (server != null) return
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // A second Robolectric sandbox in the same JVM finds the first one's server already listening.
        val s = try { HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0) } catch (_: BindException) { return }
        s.httpsConfigurator = HttpsConfigurator(ssl)
        val handle = { path: String, h: (HttpExchange) -> Unit ->
            s.createContext(path) { ex -> if (down) { ex.sendResponseHeaders(503, -1); ex.close() } else h(ex) }
        }
        handle("/") { ex -> send(ex, 404, JSONObject().put("error", "not_found")) }
        handle("/v1/manifest") { ex ->
            val b = bundle()
            val hex = sha256(b).toHexLower()
            send(ex, 200, JSONObject().put("version", hex.take(12)).put("count", le(b, 10, 4).toInt())
                .put("bundle_sha256", hex).put("bundle_key", "c3bf-v1"))
        }
        handle("/v1/bundle") { ex -> send(ex, 200, bundle(), "application/octet-stream") }
        handle("/v1/lookup") { ex ->
            val p = query(ex)["p"].orEmpty().lowercase()
            val hashes = digests().map { it.toHexLower() }.filter { p.length == 4 && it.startsWith(p) }
            send(ex, 200, JSONObject().put("hashes", JSONArray(hashes)))
        }
        handle("/v1/breach") { ex ->
            val email = query(ex)["email"].orEmpty().trim().lowercase()
            if (!email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) {
                send(ex, 400, JSONObject().put("error", "bad_email")); return@handle
            }
            val found = lines("breaches.txt").map { it.split('|') }.filter { it[0].lowercase() == email }
            send(ex, 200, JSONObject().put("found", found.isNotEmpty()).put("count", found.size)
                .put("breaches", JSONArray(found.map { JSONObject().put("name", it[1]).put("date", it[2]) })))
        }
        handle("/v1/explain") { ex ->
            val req = JSONObject(ex.requestBody.readBytes().decodeToString())
            val tags = req.optJSONArray("tags")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
            send(ex, 200, JSONObject().put("explanation", explain(req.optString("indicator"), tags, req.optString("lang"))))
        }
        handle("/v1/report") { ex ->
            val req = JSONObject(ex.requestBody.readBytes().decodeToString())
            if (req.optString("value").isBlank()) { send(ex, 400, JSONObject().put("error", "empty_value")); return@handle }
            synchronized(reports) { reports += req }
            send(ex, 200, JSONObject().put("queued", true))
        }
        // A prefix that is not five characters gets an empty 200 reply here, whereas the public
        // Pwned Passwords range API rejects a badly formed prefix with 400.
        handle("/range/") { ex ->
            val prefix = ex.requestURI.path.substringAfter("/range/").uppercase()
            val body = lines("passwords.txt").map { it.substringBeforeLast(' ') to it.substringAfterLast(' ') }
                .map { (pw, n) -> sha1(pw) to n }.filter { it.first.startsWith(prefix) && prefix.length == 5 }
                .joinToString("\r\n") { "${it.first.substring(5)}:${it.second}" }
            send(ex, 200, body.toByteArray(), "text/plain")
        }
        s.start()
        server = s
    }

    private val phrases = mapOf(
        "ro" to mapOf("known_threat" to "apare în baza de amenințări cunoscute", "urgency" to "te grăbește ca să nu verifici",
            "payment_request" to "cere bani sau date de plată", "brand_impersonation" to "imită marca %s",
            "risky_tld" to "folosește terminația riscantă .%s", "punycode" to "folosește litere care imită altele",
            "ip_url" to "ascunde site-ul în spatele unei adrese IP", "at_trick" to "ascunde adresa reală după @",
            "lead" to "Atenție: „%s”", "end" to "Nu da click și nu trimite date."),
        "en" to mapOf("known_threat" to "is listed as a known threat", "urgency" to "rushes you so you don't check",
            "payment_request" to "asks for money or payment details", "brand_impersonation" to "imitates the %s brand",
            "risky_tld" to "uses the risky .%s ending", "punycode" to "uses look-alike letters",
            "ip_url" to "hides the site behind an IP address", "at_trick" to "hides the real address after @",
            "lead" to "Warning: \"%s\"", "end" to "Do not click and do not send any data."),
    )

    private fun explain(indicator: String, tags: List<String>, lang: String): String {
        val p = phrases[lang] ?: phrases.getValue("ro")
        val why = tags.mapNotNull { t -> p[t.substringBefore(':')]?.format(t.substringAfter(':', "")) }
        return p.getValue("lead").format(indicator) + " " + why.joinToString(", ") + (if (why.isEmpty()) "" else ". ") + p.getValue("end")
    }

    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) = send(ex, code, json.toString().toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        synchronized(hits) { hits[ex.requestURI.path] = (hits[ex.requestURI.path] ?: 0) + 1 }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
