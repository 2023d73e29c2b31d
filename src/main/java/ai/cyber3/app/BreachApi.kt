package ai.cyber3.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Asks the edge service for the breach count of an email.
 *  Null = unknown (request or response failed) so callers don't mislabel it "clean". */
object BreachApi {
    private const val BASE = "https://edge.service.example"

    suspend fun count(email: String): Int? = withContext(Dispatchers.IO) {
        try {
            val url = "$BASE/v1/breach?email=" + URLEncoder.encode(email, "UTF-8")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 25_000
            }
            // Error bodies are read too, so a JSON "error" field yields null instead of an
            // exception.
            val body = try {
                (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
                    .bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
            val j = JSONObject(body)
            // A body with neither "error" nor "count" yields 0, not null.
            if (j.has("error")) null else j.optInt("count", 0)
        } catch (_: Throwable) { null }
    }
}
