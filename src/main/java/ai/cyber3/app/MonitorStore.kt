/*
 * Stores monitored email addresses with a count each as one JSON object in private shared
 * preferences. Every call reloads the object and each change rewrites it whole, so nothing is
 * cached.
 */
package ai.cyber3.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class MonitorStore(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("cyber3_monitor", Context.MODE_PRIVATE)

    data class Entry(val email: String, val count: Int) // count is -1 until setCount stores one

    /**
     * Missing or unparsable stored text gives an empty object instead of throwing.
     */
    private fun load(): JSONObject =
        runCatching { JSONObject(sp.getString("emails", "{}") ?: "{}") }.getOrDefault(JSONObject())

    private fun save(json: JSONObject) {
        sp.edit().putString("emails", json.toString()).apply()
    }

    fun list(): List<Entry> {
        val json = load()
        return json.keys().asSequence().map { Entry(it, json.optInt(it, -1)) }
            .sortedBy { it.email }.toList()
    }

    fun emails(): List<String> = load().keys().asSequence().toList()

    fun add(email: String) {
        val json = load()
        // Re-adding an existing address keeps its current count.
        if (!json.has(email)) { json.put(email, -1); save(json) }
    }

    fun remove(email: String) {
        val json = load()
        json.remove(email)
        save(json)
    }

    fun setCount(email: String, n: Int) {
        val json = load()
        // Unknown addresses are ignored, so a count never creates an entry.
        if (json.has(email)) { json.put(email, n); save(json) }
    }

    fun getCount(email: String): Int = load().optInt(email, -1)
}
