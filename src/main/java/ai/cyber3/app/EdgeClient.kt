/*
 * Sends JSON POST requests to a remote service on the IO dispatcher, either asking for an
 * explanation of an indicator or submitting a report. Both suspend functions build their body with
 * org.json and pass it to the shared post helper. Any transport, status or parse failure becomes
 * null or false.
 */
package ai.cyber3.app

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class EdgeClient(private val base: String = "https://service.example") {
    private val supported = setOf("ro", "en", "zh", "ru", "de", "fr", "es")
    private fun lang(): String {
        val l = Locale.getDefault().language.lowercase()
        // Any device language outside the set falls back to "ro", so "it" becomes "ro".
        return if (l in supported) l else "ro"
    }
    suspend fun explain(indicator: String, tags: List<String>): String? =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("indicator", indicator).put("tags", JSONArray(tags)).put("lang", lang())
            val res = post("$base/v1/explain", body.toString()) ?: return@withContext null
            // A missing or blank explanation yields null, the same result as a failed request.
            try { JSONObject(res).optString("explanation").let { if (it.isBlank()) null else it } } catch (_: Throwable) { null }
        }
    suspend fun report(type: String, value: String, note: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            val b = JSONObject().put("type", type).put("value", value)
            if (note != null) b.put("note", note)
            val res = post("$base/v1/report", b.toString()) ?: return@withContext false
            // A reply without a "queued" field counts as false.
            try { JSONObject(res).optBoolean("queued", false) } catch (_: Throwable) { false }
        }
    private fun post(url: String, json: String): String? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 25000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("content-type", "application/json")
        return try {
            // Kotlin's toByteArray encodes the body as UTF-8.
            c.outputStream.use { it.write(json.toByteArray()) }
            // A status outside 2xx returns null without reading the body, and disconnect runs on
            // every path.
            if (c.responseCode !in 200..299) null
            else c.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Throwable) { null } finally { c.disconnect() }
    }
}
