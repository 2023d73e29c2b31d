/*
 * Implements EdgeApi with plain GET requests against a configurable base URL, running each call on
 * the IO dispatcher. fetchManifest and lookup parse JSON text from getText, while downloadBundle
 * returns raw bytes from getBytes. Both helpers open the connection through open and disconnect
 * afterwards. Errors are not caught, so failed requests reach the caller, including non-2xx
 * statuses, where HttpURLConnection's inputStream throws.
 */
package ai.cyber3.app

import ai.cyber3.engine.EdgeApi
import ai.cyber3.engine.Manifest
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AndroidEdgeApi(
    private val base: String = "https://edge.service.example"
) : EdgeApi {

    override suspend fun fetchManifest(): Manifest = withContext(Dispatchers.IO) {
        // getString and getInt throw when a key is missing or has the wrong type, so a partial
        // manifest fails the whole fetch.
        val j = JSONObject(getText("$base/v1/manifest"))
        Manifest(
            version = j.getString("version"),
            count = j.getInt("count"),
            bundleSha256 = j.getString("bundle_sha256"),
            bundleKey = j.getString("bundle_key"),
        )
    }

    override suspend fun downloadBundle(): ByteArray = withContext(Dispatchers.IO) {
        getBytes("$base/v1/bundle")
    }

    override suspend fun lookup(prefix4: String): List<String> = withContext(Dispatchers.IO) {
        val arr = JSONObject(getText("$base/v1/lookup?p=$prefix4")).getJSONArray("hashes")
        // The list is sized from the array and filled element by element, so an empty "hashes"
        // array yields an empty list.
        List(arr.length()) { arr.getString(it) }
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 20 s between reads.
            connectTimeout = 15_000; readTimeout = 20_000; requestMethod = "GET"
        }

    private fun getText(url: String): String = open(url).run {
        // The finally block disconnects even when reading throws.
        try { inputStream.bufferedReader().use(BufferedReader::readText) } finally { disconnect() }
    }

    private fun getBytes(url: String): ByteArray = open(url).run {
        try { inputStream.use { it.readBytes() } } finally { disconnect() }
    }
}
